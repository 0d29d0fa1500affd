package cylerel.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import model.BaseColumnModel;

import orderlist.GroupedOrderRow;

/**
 * The single column of the live orders list's one-cancels-all group row: the row's text view lists
 * the texts of the group's orders, one a line.
 */
public class QuoteRowFactory extends TableColumn {

    public QuoteRowFactory() {
        super("ocaGroup", 100);
    }

    @Override
    public RowHolder createRowHolder(View view) {
        return new RowHolder(view) {
            @Override
            public void bind(BaseColumnModel model) {
                if (model instanceof GroupedOrderRow && view instanceof TextView) {
                    ((TextView) view).setText(String.join("\n", ((GroupedOrderRow) model).getOrders()));
                }
            }
        };
    }
}
