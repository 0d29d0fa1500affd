package cylerel.shared.ui.table;

import android.view.View;

/**
 * The single column of the live orders list's separator row: the row's layout is the separator
 * line itself, so there is nothing to bind.
 */
public class OrderRowFactory extends TableColumn {

    public OrderRowFactory() {
        super("separator", 100);
    }

    @Override
    public RowHolder createRowHolder(View view) {
        return new RowHolder(view);
    }
}
