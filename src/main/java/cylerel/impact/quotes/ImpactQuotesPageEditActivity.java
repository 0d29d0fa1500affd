/*
 * Lets the user review, reorder and delete the quotes of one watchlist before saving. fillAdapter
 * turns each incoming row id into a ConidKey by searching the stored watchlists, and hands the
 * resulting QuoteEditRow list to EditRowAdapter. A tap on a row's delete button slides the row
 * out. SwipeOutListener then calls removeRow, which keeps the row and its index and shows a
 * snackbar whose Undo action puts it back. A modified flag is read from the saved state or launch
 * extras in onCreateGuarded and written back in onSaveInstanceStateGuarded, and isChanged combines
 * it with the base class's order check.
 */
package cylerel.impact.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import util.StringUtils;

import cylerel.activity.quotes.edit.BasePageEditActivity2;
import cylerel.activity.quotes.edit.BasePageEditAdapter;
import cylerel.activity.quotes.edit.QuoteEditRow;
import cylerel.activity.quotes.edit.PageEditItemMoveCallback;
import cylerel.app.R;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.ui.table.Expandable;
import cylerel.shared.ui.table.QuoteRowTable;
import cylerel.shared.util.TwsUiUtils;
import model.BaseRecordModel;
import conid.ConidKey;

import java.util.ArrayList;

public class ImpactQuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {
    /**
     * Weight passed to the contract details column of every edit row's QuoteRowTable layout.
     */
    private static final int CONTRACT_DETAILS_COLUMN_WEIGHT = 75;

    /**
     * Created in fillAdapter; the snackbar's undo action reinserts rows through it.
     */
    private EditRowAdapter m_adapter;
    private CoordinatorLayout m_coordinatorLayout;
    /**
     * Set only in onCreateGuarded from a bundle, so it reports edits made before this activity
     * instance existed.
     */
    private boolean m_dataEdited;

    @java.lang.Override
    public BasePageEditAdapter adapter() {
        return m_adapter;
    }

    @java.lang.Override
    public int contentRes() {
        return R.layout.impact_quote_page_edit;
    }

    @java.lang.Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @java.lang.Override
    public void fillAdapter(Bundle bundle, String watchlistName, String[] rowIds, boolean[] statuses) {
        ArrayList<QuoteEditRow> rows;
        if (rowIds != null) {
            rows = new ArrayList<>(rowIds.length);
            for (int i = 0; i < rowIds.length; i++) {
                if (rowIds[i] != null) {
                    ConidKey key = constructFromQuoteItemId(rowIds[i], watchlistName);
                    if (key != null) {
                        rows.add(new QuoteEditRow(key, statuses == null ? false : statuses[i]));
                    } else {
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", rowIds[i], watchlistName));
                    }
                }
            }
        } else {
            rows = new ArrayList<>();
        }
        m_adapter = new EditRowAdapter(rows);
    }

    @java.lang.Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    @java.lang.Override
    public PageEditItemMoveCallback itemMoveCallback() {
        return new PageEditItemMoveCallback(adapter(), true);
    }

    @java.lang.Override
    public String loggerName() {
        return "ImpactQuotesPageEditActivity";
    }

    @java.lang.Override
    public void notifyActivity() {
    }

    @java.lang.Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        // Anchor for the undo snackbar, so it must be found before any row can be removed.
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        ((RecyclerView) findViewById(R.id.recyclerView)).addItemDecoration(new DividerItemDecoration(this, 1));
        // Saved instance state wins. On a first launch the intent extras are read instead, so a
        // caller can pass the flag in. The key matches the one written in
        // onSaveInstanceStateGuarded.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            m_dataEdited = bundle.getBoolean("cylerel.form.quotes.quotesPageContentModifiedFlag", false);
        }
    }

    @java.lang.Override
    public void onSaveAndExit(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        int rowCount = adapter().getRowCount();
        // Collapses every row before the base save runs, so no row stays expanded.
        for (int i = 0; i < rowCount; i++) {
            getRow(i).setExpanded(false);
        }
        super.onSaveAndExit(intent);
    }

    @java.lang.Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        super.onSaveInstanceStateGuarded(bundle);
        // Stores isChanged() rather than m_dataEdited, so a reorder made before recreation comes
        // back as an edit once onCreateGuarded reads the flag.
        bundle.putBoolean("cylerel.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @java.lang.Override
    public boolean supportsTheming() {
        return true;
    }

    public class EditRowAdapter extends BasePageEditAdapter {
        /**
         * Fixed in the constructor at 0 for quote rows and 1 for blank rows.
         */
        public final int blankViewType;
        /**
         * Only the latest removal is kept; removing another row before undo overwrites it.
         */
        public QuoteEditRow removedRow;
        public int removedPosition;
        public final int rowViewType;

        public class EditRowHolder extends BasePageEditAdapter.RowHolder {
            /**
             * Non-null while a slide-out is pending; onDeleteTouch checks it so a second tap does
             * not start another animation.
             */
            public Animation swipeAnimation;
            public final QuoteRowTable.RowLayout rowTable;

            public EditRowHolder(View rowView, BasePageEditAdapter.RowCallback rowManager) {
                super(rowView, rowManager);
                // The contract text gets a disclaimer suffix when TwsUiUtils finds the source's
                // security type, exchanges, country and pending state eligible.
                rowTable = new QuoteRowTable.RowLayout(rowView, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                    @Override
                    public CharSequence getContractText(BaseRecordModel model) {
                        final CharSequence text = super.getContractText(model);
                        if (TwsUiUtils.isEligibleForDisclaimer(
                                true,
                                model.getSource().getSecType(),
                                model.getSource().getExchange(),
                                null,
                                model.getSource().getListingExchange(),
                                model.getSource().getCountryCode(),
                                model.hasPendingState())) {
                            return TwsUiUtils.buildSizedTwoPartText(
                                    rowView.getContext(),
                                    text,
                                    model.getSource().getDisclaimerSuffix(getTextMode()));
                        }
                        return text;
                    }
                };
                rowView.findViewById(R.id.delete_btn).setOnTouchListener((v, event) -> onDeleteTouch(rowView, v, event));
            }

            EditRowAdapter ownerAdapter() {
                return EditRowAdapter.this;
            }

            @Override
            public void bind(Expandable expandable) {
                bindRow((QuoteEditRow) expandable);
            }

            @Override
            public boolean canRemove(Expandable expandable) {
                return isRemovable((QuoteEditRow) expandable);
            }

            public void bindRow(QuoteEditRow field) {
                super.bind(field);
                // A recycled holder may carry a running slide-out and a view that SwipeOutListener
                // made invisible, so both are reset before the new row is shown.
                cancelAnimation();
                itemView.setVisibility(View.VISIBLE);
                rowTable.setRow(field);
            }

            public void cancelAnimation() {
                // The listener is cleared before cancel, so cancelling cannot reach
                // SwipeOutListener.onAnimationEnd and remove the row.
                if (swipeAnimation != null && swipeAnimation.hasStarted()) {
                    swipeAnimation.setAnimationListener(null);
                    swipeAnimation.cancel();
                }
                swipeAnimation = null;
            }

            public boolean isRemovable(QuoteEditRow field) {
                return false;
            }

            public final boolean onDeleteTouch(View rowView, View deleteView, MotionEvent event) {
                // Starts only on ACTION_DOWN, with a 300 ms slide to the right. Returning false
                // leaves the touch unconsumed, so the button's own touch handling still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN && swipeAnimation == null) {
                    swipeAnimation = AnimationUtils.loadAnimation(deleteView.getContext(), android.R.anim.slide_out_right);
                    swipeAnimation.setDuration(300L);
                    swipeAnimation.setAnimationListener(new SwipeOutListener(this, rowView));
                    rowView.startAnimation(swipeAnimation);
                }
                return false;
            }
        }

        public EditRowAdapter(ArrayList<QuoteEditRow> items) {
            super(items, ImpactQuotesPageEditActivity.this);
            rowViewType = 0;
            blankViewType = 1;
        }

        @Override
        public void removeRow(int position, BasePageEditAdapter.RowHolder holder) {
            // Clears any pending slide-out so its listener cannot fire for a row that is already
            // gone.
            if (holder instanceof EditRowAdapter.EditRowHolder) {
                ((EditRowAdapter.EditRowHolder) holder).cancelAnimation();
            }
            // The row and its index are kept before removal so restoreRemovedRow can reinsert it
            // at the same place; notifyItemRemoved lets the list animate the gap.
            removedRow = (QuoteEditRow) getRows().get(position);
            removedPosition = position;
            getRows().remove(position);
            notifyItemRemoved(position);
            showUndo(ImpactQuotesPageEditActivity.this);
        }

        public void bindRowHolder(BasePageEditAdapter.RowHolder itemHolder, int position) {
            // Binding goes through the holder's bind, which EditRowHolder routes to bindRow.
            itemHolder.bind(getRowAt(position));
        }

        @Override
        public BasePageEditAdapter.RowHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
            View view = null;
            if (viewType == rowViewType) {
                view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.impact_quote_edit_row_layout, parentView, false);
                return new EditRowAdapter.EditRowHolder(view, getRowCallback());
            } else {
                view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.quote_blank_row_layout, parentView, false);
                return new BasePageEditAdapter.BlankRowHolder(view, getRowCallback());
            }
        }

        public void restoreRemovedRow() {
            // Example: a row removed from index 2 goes back to index 2, and later rows move down
            // one.
            getRows().add(removedPosition, removedRow);
            notifyItemInserted(removedPosition);
        }

        @Override
        public int getItemViewType(int position) {
            // Blank rows get blankViewType, so onCreateViewHolder gives them a BlankRowHolder and
            // the blank layout.
            final QuoteEditRow field = (QuoteEditRow) getRowAt(position);
            if (!field.isBlank()) {
                return rowViewType;
            } else {
                return blankViewType;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRowHolder((BasePageEditAdapter.RowHolder) holder, position);
        }
    }

    private static void showUndo(ImpactQuotesPageEditActivity activity) {
        activity.showUndoSnackbar();
    }

    /**
     * Scans every quote of every watchlist returned for the name. Returns the first quote whose
     * quote item id equals itemId, or null when none matches.
     */
    private static ConidKey constructFromQuoteItemId(String itemId, String watchlistName) {
        Iterable<PersistentWatchlist> list = WatchlistToCcpStorageMgr.getWatchlists(watchlistName);
        for (PersistentWatchlist watchlist : list) {
            Iterable<ConidKey> conidKeys = watchlist.getQuotes();
            for (ConidKey key : conidKeys) {
                if (StringUtils.areEqual(key.getQuoteItemId(), itemId)) {
                    return key;
                }
            }
        }
        return null;
    }

    private void showUndoSnackbar() {
        Snackbar snackbar = Snackbar.make(
                m_coordinatorLayout,
                R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST,
                Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.UNDO, view -> {
            m_adapter.restoreRemovedRow();
        });
        snackbar.show();
    }
}
