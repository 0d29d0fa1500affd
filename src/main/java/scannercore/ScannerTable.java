package scannercore;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;

import cylerel.ui.table.TableListFragment;

/**
 * The results table of a scanner screen: puts the scan's rows (an adapter made by createAdapter)
 * into the screen's table fragment (its list view), hands row taps to createItemClickListener and
 * redraws the rows when the scan's results or quotes change. The subscription owner keeps the scan
 * and the expanded row's subscription.
 */
public abstract class ScannerTable {
    public TableListFragment table;
    public MarketScanner scanner;
    private SubscriptionOwner m_owner;
    private ScannerTableAdapter m_adapter;

    public abstract AdapterView.OnItemClickListener createItemClickListener();

    /** Ends the screen (the scan failed). */
    public abstract void finishActivity();

    /** Shows the scan's title in the screen's title bar. */
    public abstract void updateTitle();

    public abstract ScannerTableAdapter createAdapter(MarketScanner scanner);

    /** Shows the owner's scan in the table fragment's list view. */
    public void bind(TableListFragment tableFragment, SubscriptionOwner owner) {
        table = tableFragment;
        m_owner = owner;
        scanner = owner.getScanner();
        m_adapter = createAdapter(scanner);
        ListView list = table.getListView();
        if (list != null) {
            m_adapter.setListView(list);
            list.setAdapter(m_adapter);
            list.setOnItemClickListener(createItemClickListener());
        }
        final ScannerTableAdapter adapter = m_adapter;
        scanner.setRowsListener(() -> adapter.runOnUiThread(adapter::notifyDataSetChanged));
        updateTitle();
    }

    /** The table stops showing the scan (the screen goes). */
    public void unbind() {
        if (scanner != null) {
            scanner.setRowsListener(null);
        }
    }

    public Activity getHostActivity() {
        return table != null ? table.getActivity() : null;
    }

    public ScannerTableAdapter getAdapter() {
        return m_adapter;
    }

    public SubscriptionOwner getSubscriptionOwner() {
        return m_owner;
    }
}
