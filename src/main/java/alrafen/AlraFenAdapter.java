package alrafen;

import android.database.DataSetObserver;

import booktraderrow.AlraFenRowView;

import cylerel.shared.activity.alrafen.AlraFen;
import cylerel.shared.ui.table.BaseRowView;
import cylerel.shared.ui.table.BaseTableAdapter;

import resources.LayoutIds;

/**
 * Table adapter that also keeps the single registered AlraFenDataObserver for row-level
 * updates.
 */
public class AlraFenAdapter extends BaseTableAdapter {
    public AlraFenAdapter(QuotePageList fragment, AlraFen alraFen) {
        super(fragment.getActivity(), alraFen, LayoutIds.alraFenRow, new AlraFenRowTemplate());
    }

    public AlraFen getAlraFen() {
        return (AlraFen) getSource();
    }

    /**
     * Update data of given rows in the table
     * @param rowNums the rows which data can be changed
     */
    public void notifyRowsChanged(final int[] rowNums) {
        // Posted to the UI thread because the observer changes views.
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, so an observer unregistered in between gets no
                // update.
                AlraFenView.AlraFenDataObserver observer = getObserver(AlraFenAdapter.this);
                if (observer != null) {
                    observer.updateRows(rowNums);
                }
            }
        });
    }

    @Override
    public BaseRowView createRowView(BaseTableAdapter adapter) {
        return new AlraFenRowView(this);
    }

    public static AlraFenView.AlraFenDataObserver getObserver(AlraFenAdapter alraFenAdapter) {
        return alraFenAdapter.observer;
    }

    public AlraFenView.AlraFenDataObserver observer;

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only a AlraFenDataObserver is accepted; any other type throws ClassCastException
        // here.
        this.observer = (AlraFenView.AlraFenDataObserver) observer;
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Cleared whichever observer is passed, since only one is tracked.
        this.observer = null;
        super.unregisterDataSetObserver(observer);
    }
}
