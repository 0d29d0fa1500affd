/*
 * Order-table column keyed "o.sy" that uses its own row layout and ContractDetailsHolder, which
 * indents child order rows. Its value is the row's additional info when that text is non-empty,
 * otherwise the inherited column value.
 */
package app.valredex;

import android.view.View;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * Contract details / Addition info.
 */
public class ContractDetailsColumn extends TableColumn {
    public final static int columnWeight = ResourceStrings.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractDetailsColumn() {
        super("o.sy", columnWeight);
        setLayout(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public RowHolder createHolder(View rowView) {
        return new ContractDetailsHolder(rowView);
    }

    /**
     * Returns the row's additional info when present, otherwise the default value.
     */
    @Override
    public Object getValue(BaseColumnModel model) {
        // Every model in this column is cast to LiveOrderRow, so any other model type throws
        // ClassCastException.
        LiveOrderRow row = (LiveOrderRow) model;
        String addInfo = row.getAdditionalInfo();
        if (StringUtils.isNotEmpty(addInfo)) {
            return addInfo;
        } else {
            return super.getValue(model);
        }
    }
}
