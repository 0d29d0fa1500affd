/*
 * Shows a record's in-the-money flag in a right-gravity column as text produced by
 * BaseUIUtil.formatFlag. The cell holder reads its highlight color once, from the context of the
 * item's value TextView. On every bind it applies the row style and then picks a color: the
 * highlight when the row has a record with a non-empty flag text, otherwise color 0. formatValue
 * always sets the item description from the flag text.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import control.ContractInfo;
import control.Record;

import align.Alignment;

import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import resources.ColorIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

public class InTheMoneyColumn extends BaseTableColumn {
    public InTheMoneyColumn(int width) {
        super("q.in.the.money", width, Gravity.RIGHT, ViewIds.right_value, new String[] {
            ResourceStrings.getString(StringIds.in_the_money_label)});
    }

    public static TableColumn create() {
        return TableColumn.of(new InTheMoneyColumn(DEFAULT_WIDTH), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return ResourceStrings.getString(StringIds.in_the_money_header);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {FieldIds.IN_THE_MONEY};
    }

    @Override
    public String getRawText(ContractInfo contractInfo) {
        return BaseUIUtil.formatFlag(((Record) contractInfo).getInTheMoney());
    }

    @Override
    public RowHolder createHolder(View item) {
        final int resId = getViewId();
        // Runs once per holder, not per bind; the item must contain a TextView with this view id,
        // or the cast or the getContext call fails.
        final int color = BaseUIUtil.getColor(((TextView) item.findViewById(resId)).getContext(), ColorIds.in_the_money_color);
        return new PlainTextCell(item, resId, getGravity()) {
            @Override
            public String formatValue(ContractInfo contractInfo) {
                String s = InTheMoneyColumn.this.getRawText(contractInfo);
                BaseUIUtil.setDescription(item, s, "IN_THE_MONEY_COLUMN");
                return s;
            }

            @Override
            public void bindCell(BaseColumnModel row, int rowIndex) {
                super.bindCell(row, rowIndex);
                // Styling runs after the base bind, so it works on the view as the base class left
                // it.
                CellStyler.applyStyle(RowStyleHelper.getRowStyle(row), getValueView(), formatValue(row));

                ContractInfo ci = getRecord(row);
                // Both branches set a color, so a holder bound again to a row with an empty flag
                // or no record drops the highlight it had for the previous row.
                if (ci != null && StringUtils.isNotEmpty(formatValue(ci))) {
                    setColor(color);
                } else {
                    setColor(0);
                }
            }
        };
    }
}
