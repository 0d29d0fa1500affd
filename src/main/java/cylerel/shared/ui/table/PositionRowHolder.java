package cylerel.shared.ui.table;

import android.view.View;

/**
 * The whole-row holder of a portfolio position row (the row's cells are bound by their columns);
 * the positions table extends it per row kind (e.g. legs label).
 */
public class PositionRowHolder extends RowHolder {
    public PositionRowHolder(View view) {
        super(view);
    }
}
