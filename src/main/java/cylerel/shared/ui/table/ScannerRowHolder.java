package cylerel.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import control.ContractInfo;
import cylerel.app.R;
import model.BaseColumnModel;

/**
 * The own part of a scanner result row (layout scanner_quote_row): the contract's symbol, and the
 * row's details part shown while the row is expanded.
 */
public class ScannerRowHolder extends RowHolder {

    public ScannerRowHolder(View view) {
        super(view);
    }

    @Override
    public void bindRow(BaseColumnModel row) {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView symbol = view.findViewById(R.id.symbol);
        if (symbol != null) {
            ContractInfo record = row.record();
            String text = record != null ? record.getSymbol() : null;
            symbol.setText(text != null ? text : (row.getSummary() != null ? row.getSummary() : ""));
        }
        View details = view.findViewById(R.id.ROW_OVERLAY_DETAILS);
        if (details != null) {
            details.setVisibility(row.isLocked() ? View.VISIBLE : View.GONE);
        }
    }
}
