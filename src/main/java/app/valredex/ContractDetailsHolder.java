/*
 * Cell holder for the contract details column. After the standard bind it resizes a gap view at
 * the left of the cell to indent a live order row by its left offset. It also exposes a static
 * ticker-symbol lookup for a record.
 */
package app.valredex;

import android.view.View;
import android.view.ViewGroup;

import cylerel.app.R;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

import orderlist.LiveOrderRow;
import orderlist.OrderRowUtils;

/**
 * Contract details / addition info holder with gap
 */
public final class ContractDetailsHolder extends TableColumn.ViewHolder {

    /**
     * Looked up once in the constructor, so the row layout must contain child_order_left_gap.
     */
    public final View gapView;

    public ContractDetailsHolder(View rowView) {
        super(rowView);
        gapView = rowView.findViewById(R.id.child_order_left_gap);
    }

    @Override
    public void bind(int rowIndex, BaseColumnModel model) {
        super.bind(rowIndex, model);
        // Models that are not live order rows leave the gap as the previous bind set it.
        if (model instanceof LiveOrderRow) {

            final int leftOffset = ((LiveOrderRow) model).getLeftOffset();
            // Offset 0 removes the gap from the layout. Any other offset sets the width from
            // OrderRowUtils.indentWidth and shows the gap. Both branches set visibility, so a
            // reused view never keeps the previous row's state.
            if (leftOffset == 0) {
                gapView.setVisibility(View.GONE);
            } else {
                final ViewGroup.LayoutParams gapViewParams = gapView.getLayoutParams();
                gapViewParams.width = OrderRowUtils.indentWidth(leftOffset);
                gapView.setLayoutParams(gapViewParams);
                gapView.setVisibility(View.VISIBLE);
            }
        }

    }

    /** The symbol a row shows for a record (its ticker, else its local symbol). */
    public static String symbolOf(control.Record record) {
        return utils.MarketDataFormatter.tickerSymbol(record);
    }
}
