/*
 * Shows a quote header (symbol, change, last, bid, ask) above a market data list inside a
 * collapsing app bar, and keeps an expanded flag in step with the bar. Tapping the header or any
 * list item toggles the bar. When the offset moves to or away from zero, the offset listener flips
 * expanded and tells every expansion listener; one of them turns the chevron. Record updates are
 * posted to the UI thread and applied to the header, through the base class, and to the list
 * adapter. A global layout listener hides bid and ask whenever they would overlap the last price.
 * If the data holder has no subscription yet, the constructor creates one.
 */
package cylerel.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import control.Record;

import fields.FieldIds;
import fields.FieldSet;

import cylerel.activity.contractdetails.BasePricePanel;
import cylerel.shared.activity.orders.OrderFieldBase;
import cylerel.shared.ui.component.Chevron;
import cylerel.shared.ui.component.ChevronView;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import oca.OcaFragmentCallbacks;
import marketdata.OrderSubscription;

import resources.ViewIds;

import utils.LogUtils;

public class ScrollablePricePanel extends BasePricePanel implements OcaFragmentCallbacks {

    /**
     * Base fields for a new subscription; the constructor merges the adapter's last layout into
     * these when there is one.
     */
    public static final FieldSet DEFAULT_LAYOUT = new FieldSet(
            FieldIds.SYMBOL, FieldIds.CHANGE, FieldIds.LAST, FieldIds.BID, FieldIds.ASK
    );

    // Exposed views
    public final TextView symbolView, lastView, changeView, bidView, askView;
    public final ChevronView chevron;
    public final RecyclerView recycler;
    public final AppBarLayout appBar;
    public final MarketDataAdapter adapter;
    /**
     * Kept in order and without duplicates; the constructor adds the chevron listener first.
     */
    public final List<ExpansionListener> expansionListeners = new ArrayList<>(2);

    public final int minHeight;
    /**
     * Starts true, matching an app bar at offset zero. Only the offset listener changes it, never
     * toggle clicks directly.
     */
    public boolean expanded = true;

    public ScrollablePricePanel(AppBarLayout appBarLayout, View clickableContainer, PricePanelDataHolder field){
         super(clickableContainer);
         appBar = appBarLayout;
         // Every header view is looked up under the price header id, and later methods use them
         // without null checks.
         final View header = clickableContainer.findViewById(ViewIds.priceHeader);
         symbolView = header.findViewById(ViewIds.symbolText);
         changeView = header.findViewById(ViewIds.changeText);
         lastView = header.findViewById(ViewIds.lastText);
         bidView = header.findViewById(ViewIds.bidText);
         askView = header.findViewById(ViewIds.askText);
         chevron = header.findViewById(ViewIds.chevron);
         appBar.addOnOffsetChangedListener(new OffsetListener());
         addExpansionListener(new ChevronListener());
        ExpandClickListener clickListener = new ExpandClickListener();
         // One click listener serves both the header and the list items, so either one toggles the
         // app bar.
         header.setOnClickListener(clickListener);
         recycler = clickableContainer.findViewById(ViewIds.marketDataList);
         adapter = new MarketDataAdapter(clickableContainer.getContext());
         recycler.setAdapter(adapter);
         adapter.setOnItemClickListener(clickListener);
         minHeight = clickableContainer.getMinimumHeight();
         // The layout listener stays registered and re-checks the overlap on every layout pass.
         header.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
         // An existing subscription on the holder is kept as it is.
         if (field.getSubscription() == null) {
             final List<String> lastLayout = adapter.getLastLayout();
             // When the adapter's last layout is empty the defaults are used alone; otherwise both
             // are combined into one field set.
             final FieldSet layout = LogUtils.isEmpty(lastLayout)
                     ? DEFAULT_LAYOUT : new FieldSet(DEFAULT_LAYOUT, lastLayout);
             field.setSubscription(new OrderSubscription(this, layout));
         }
    }

    @Override
    public List<TextView> getLastViews() {
        return listOf(lastView);
    }

    @Override
    public List<TextView> getChangeViews() {
        return listOf(changeView);
    }

    @Override
    public List<TextView> getSymbolViews() {
        return listOf(symbolView);
    }

    @Override
    public void updateFromRecord(Record rec) {
        // Posting defers the update to the symbol view's UI thread, in order with its other posts.
        symbolView.post(() -> applyRecordUpdate(rec));
    }

    /**
     * Updates the header through the base class, then the list rows, from the same record.
     */
    private void applyRecordUpdate(Record r) {
        super.updateFromRecord(r);
        adapter.updateFromRecord(r);
    }

    @Override
    public String getViewModelId() {
        return "ScrollablePricePanelViewModel";
    }

    public void addExpansionListener(ExpansionListener l) {
        // Duplicates are dropped by equals, so adding the same listener twice still notifies it
        // once.
        if (!expansionListeners.contains(l)) {
            expansionListeners.add(l);
        }
    }

    /**
     * Assumes a LinearLayoutManager on the list. The position is -1 when no item is fully visible,
     * and restoreScrollState passes that straight back to the layout manager.
     */
    public ScrollState getScrollState() {
        LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        int pos = lm.findFirstCompletelyVisibleItemPosition();
        return new ScrollState(expanded, pos);
    }
    public void restoreScrollState(ScrollState scrollState) {
        // Only asks the bar to expand or collapse; the expanded flag updates later through the
        // offset listener.
        appBar.setExpanded(scrollState.expanded);
        LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        lm.scrollToPositionWithOffset(scrollState.firstVisiblePosition, 0);
    }

    public final void updateBidAsk(Record r) {
        // Both prices use the record's own price format.
        final CharSequence bidValue = BaseUIUtil.formatPrice(r.getBid(), r.getPriceFormat());
        bidView.setText(bidValue);
        final CharSequence askValue = BaseUIUtil.formatPrice(r.getAsk(), r.getPriceFormat());
        askView.setText(askValue);
    }

    @Override
    public void onRecord(Record r, int visibility) {
        // The base class handles the fields it knows; bid and ask are set here on every record.
        super.onRecord(r, visibility);
        updateBidAsk(r);
    }

    public static interface ExpansionListener {
        void onExpansionChanged(ScrollablePricePanel pricePanel, boolean expanded);
    }

    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Runs on every global layout, so bid and ask come back once there is room for them
            // again.
            if (bidView.getLeft() < lastView.getRight()) {
                // Hide bid and ask when they would overlap the last price.
                bidView.setVisibility(View.GONE);
                askView.setVisibility(View.GONE);
            } else {
                bidView.setVisibility(View.VISIBLE);
                askView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class ChevronListener implements ExpansionListener {
        @Override
        public void onExpansionChanged(ScrollablePricePanel panel, boolean isExpanded) {
            // Points up while expanded and down while collapsed.
            getChevron(ScrollablePricePanel.this).setDirection(
                    isExpanded ? Chevron.Direction.UP : Chevron.Direction.DOWN
            );
        }
    }

    public class ExpandClickListener implements View.OnClickListener, SelectionAdapter.OnItemClickListener<Integer> {

        @Override
        public void onClick(View v) {
            toggleExpanded();
        }

        @Override
        public void onItemClick(SelectionAdapter<Integer, ?> adapter, Integer position, View view) {
            toggleExpanded();
        }

        public final void toggleExpanded() {
            // Only requests the opposite state; expanded is updated when the bar reports its new
            // offset.
            getAppBar(ScrollablePricePanel.this).setExpanded(!isExpanded(ScrollablePricePanel.this));
        }
    }
    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only offset 0 counts as expanded; any partial collapse, such as -1, counts as
            // collapsed.
            final boolean newExpanded = verticalOffset == 0;
            // Listeners hear only actual state changes, not every scroll step.
            if (newExpanded != ScrollablePricePanel.this.isExpanded(ScrollablePricePanel.this)) {
                setExpanded2(ScrollablePricePanel.this, !ScrollablePricePanel.this.isExpanded(ScrollablePricePanel.this));
                for (ExpansionListener l : ScrollablePricePanel.this.getExpansionListeners(ScrollablePricePanel.this)) {
                    l.onExpansionChanged(ScrollablePricePanel.this, ScrollablePricePanel.this.isExpanded(ScrollablePricePanel.this));
                }
            }
        }
    }
    /**
     * Holds the bar state and the first fully visible list position for restoreScrollState.
     */
    public static class ScrollState {
        public final int firstVisiblePosition;
        public final boolean expanded;
        public ScrollState(boolean expanded, int firstPos) {
            this.expanded = expanded;
            this.firstVisiblePosition = firstPos;
        }
    }

    /**
     * Static accessors that the inner listener classes use to reach the panel's state.
     */
    public static AppBarLayout getAppBar(ScrollablePricePanel instance) { return instance.appBar; }
    public static TextView getAskView(ScrollablePricePanel instance) { return instance.askView; }
    public static TextView getBidView(ScrollablePricePanel instance) { return instance.bidView; }
    public static TextView getLastView(ScrollablePricePanel instance) { return instance.lastView; }
    public static ChevronView getChevron(ScrollablePricePanel instance) { return instance.chevron; }
    public static boolean isExpanded(ScrollablePricePanel instance) { return instance.expanded; }
    public static List<ExpansionListener> getExpansionListeners(ScrollablePricePanel instance) { return instance.expansionListeners; }

    /**
     * Sets the flag without notifying any expansion listener.
     */
    public static void setExpanded2(ScrollablePricePanel instance, boolean expanded) { instance.expanded = expanded; }
}
