/*
 * Adapts scanner results to a list of quote rows and expands the row that matches the scanner code
 * stored in the search parameters. The constructor and each data-set notification look up that
 * code. After a notification, the row whose summary matches is expanded once per loaded list,
 * guarded by a pending row counter that resetPendingRowCount clears. The inner expander builds
 * scanner row holders, reaches its live subscription through the owning fragment's subscription
 * owner, and writes the expanded row's name back into the search parameters.
 */
package app.scanner;

import android.app.Activity;
import android.view.View;

import cylerel.app.R;
import cylerel.shared.activity.base.ValueStore;
import cylerel.shared.ui.table.LastPriceColumn;
import cylerel.shared.ui.table.RowColorizer;
import cylerel.shared.ui.table.RowExpander;
import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.ui.table.RowHighlighter;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.RowStateStore;
import cylerel.shared.ui.table.ScannerRowHolder;

import java.util.List;

import model.BaseColumnModel;

import strings.ResourceStrings;

import scandata.ScannerParams;

import scannercore.MarketScanner;
import scannercore.ScannerTableAdapter;
import scannercore.ScannerTable;
import scannercore.SubscriptionOwner;

import util.StringUtils;

public class ScannerQuotesAdapter extends ScannerTableAdapter {
    /**
     * Read once at class load and passed to the last-price column as its width percentage.
     */
    private static final int lastColumnWidthPercent = ResourceStrings.getInt(R.integer.scanners_last_column_width_percent);
    private final ScannerTable parentFragment;
    /**
     * Zero means the current list has not yet been searched for the selected row; any other value
     * marks it as handled.
     */
    private int pendingRowCount = 0;
    private Runnable updateCallback;

    /**
     * The expanded key is initialised from the current items, and a non-empty selected code then
     * forces an update so the matching row starts expanded.
     */
    public ScannerQuotesAdapter(Activity activity, MarketScanner contractDetails, ScannerTable parentFragment) {
        super(activity, contractDetails, R.layout.scanner_quote_row, new RowColorizer(), new LastPriceColumn(lastColumnWidthPercent),
                new RowStateStore(), null, null,
                new RowHighlighter());
        this.parentFragment = parentFragment;
        ScannerParams ssp = getSearchState().getSearchParams();
        String selectedKey = ssp.getCode();
        getExpander().initExpandedKey(getItems());
        if (StringUtils.isNotEmpty(selectedKey)) {
            getExpander().forceUpdate(selectedKey, getItems());
        }
    }

    private static ScannerTable getOwnerFragment(ScannerQuotesAdapter adapter) {
        return adapter.parentFragment;
    }
    
    public void resetPendingRowCount() {
        pendingRowCount = 0;
    }

    public void setUpdateCallback(Runnable callback) {
        updateCallback = callback;
    }

    @Override
    public RowExpander createExpander() {
        return new ScannerRowModel();
    }

    // Once per loaded list, expands the row whose summary matches the selected scanner code.
    public final void scrollToSelectedRow() {
        List<BaseColumnModel> rows = getItems();
        int itemsCount = rows != null ? rows.size() : 0;
        // Example: a fresh list of 12 rows with pendingRowCount 0 sets the counter to 12 and
        // searches once. Later notifications skip the search until resetPendingRowCount returns it
        // to 0. A null or empty list leaves it at 0, so the next load is still searched.
        if (pendingRowCount == 0 && itemsCount > 0) {
            ScannerParams ssp = getSearchState().getSearchParams();
            String selectedKey = ssp.getCode();
            pendingRowCount = itemsCount;
            if (StringUtils.isNotEmpty(selectedKey)) {
                // Matching ignores case, so the code "abc" selects a row whose summary is "ABC";
                // only a non-negative index leads to expansion.
                int expId = findIndex(new RowFilter<BaseColumnModel>() {
                    @Override
                    public boolean accept(BaseColumnModel model) {
                        return StringUtils.equalsIgnoreCase(model.getSummary(), selectedKey);
                    }
                });
                if (expId >= 0) {
                    getExpander().expand(expId, rows);
                    // The callback runs only when a row was actually expanded.
                    if (updateCallback != null) {
                        updateCallback.run();
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // super runs first, so the selected-row search sees the updated items.
        super.notifyDataSetChanged();
        scrollToSelectedRow();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        scrollToSelectedRow();
    }

    public class ScannerRowModel extends RowExpander {
        @Override
        public RowHolder createCell(View convertView, int position) {
            return new ScannerRowHolder(convertView);
        }

        @Override
        public RowHolder createRowCell(View v, BaseColumnModel columnModel) {
            return new ScannerRowHolder(v);
        }

        @Override
        public ValueStore getSubscription() {
            SubscriptionOwner subscription = null;
            // Returns null when either the owning fragment or its subscription owner is missing.
            if (ScannerQuotesAdapter.getOwnerFragment(ScannerQuotesAdapter.this) != null) {
                subscription = ScannerQuotesAdapter.getOwnerFragment(ScannerQuotesAdapter.this).getSubscriptionOwner();
            }
            return subscription != null ? subscription.getExpandedSubscription() : null;
        }

        @Override
        public boolean expand(int position, List<BaseColumnModel> rows) {
            boolean result = super.expand(position, rows);
            BaseColumnModel columnModel = rows.get(position);
            ScannerParams ssp = getSearchState().getSearchParams();
            if (ssp != null) {
                // Stores the name the expander reports after super.expand has changed the
                // expansion.
                ssp.updateExpanded(getExpandedName());
            }
            return result;
        }
        
        @Override
        public void refresh() {
            // Row refreshes are routed through the outer adapter's change notification.
            ScannerQuotesAdapter.this.notifyChange();
        }

    }
}
