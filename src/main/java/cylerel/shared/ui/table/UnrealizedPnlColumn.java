/*
 * Shows unrealized PnL alongside an extra view whose visibility always matches the value view.
 * formatValue reads the value, sets it as the description of the unrealized_pnl view, refreshes
 * the contract info, and then shows or hides both views and applies color from the record.
 * Highlighted rows hide both views and skip the base bind. The cell reports itself editable for
 * any record, and neither clickable nor selectable.
 */
package cylerel.shared.ui.table;

import fields.FieldIds;

import android.view.View;

import control.ContractInfo;
import control.Record;

import cylerel.shared.util.BaseUIUtil;

import model.BaseRecordModel;
import model.BaseColumnModel;

import resources.ViewIds;

import util.StringUtils;

public class UnrealizedPnlColumn extends BaseTableColumn {
    public UnrealizedPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.unrealized_pnl, new String[] {""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {FieldIds.UNREALIZED_PNL };
    }

    @Override
    public RowHolder createHolder(View item) {
        // Looked up once per holder; the item layout must contain unrealized_pnl_extra, because
        // formatValue and bind set its visibility.
        final View extraView = item.findViewById(ViewIds.unrealized_pnl_extra);

        return new PlainTextCell(item, ViewIds.unrealized_pnl, getGravity()) {
            @Override
            public boolean isEditable(BaseRecordModel model) { return true; }

            @Override
            public String formatValue(ContractInfo contractInfo) {
                Record record = (Record) contractInfo;
                String s = record.getUnrealizedPnl();
                BaseUIUtil.setDescription(item.findViewById(ViewIds.unrealized_pnl), s, "UNRLZ_PNL");

                // The text is read before refresh, while the availability check after it uses the
                // refreshed record.
                contractInfo.refresh();
                record = (Record) contractInfo;
                // Example: available with s = "12.5" gives VISIBLE; an empty s, a value starting
                // with "e:", or PnL not available gives GONE.
                int visibility = record.isPnlAvailable() && StringUtils.isNotEmpty(s) && !s.startsWith("e:") ? View.VISIBLE : View.GONE;
                getValueView().setVisibility(visibility);
                extraView.setVisibility(visibility);
                applyColor(record);

                return s;
            }

            @Override
            public void bind(BaseColumnModel row) {
                // The text is not updated for highlighted rows; hiding both views keeps any
                // earlier value out of sight.
                if( row.isHighlighted() ) {
                    getValueView().setVisibility(View.GONE);
                    extraView.setVisibility(View.GONE);
                } else {
                    super.bind(row);
                }
            }

            @Override
            public int getColumnWidth(BaseColumnModel row) {
                // 0 keeps the text colour: formatValue colours the value by its sign.
                return super.getColumnWidth(row);
            }

            @Override
            public boolean isClickable() { return false; }

            @Override
            public boolean isSelectable() { return false; }
        };
    }
}
