/*
 * Shows push messages from a subscription's message store in a list, and lets rows be expanded by
 * tapping. onCreateViewGuarded inflates the layout. onViewCreatedGuarded then wires the adapter
 * and list and, when restoring, queues a task that bindTable runs once to re-expand the row that
 * was open before. On save, the viewport and the key of a locked selected row are written out, so
 * the list can reopen at the same place with the same row open.
 */
package cylerel.activity.ibpush;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.ui.table.ScrollControlListView;
import cylerel.shared.ui.table.TableController;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ViewportStateSaver;
import cylerel.ui.table.TableListFragment;

import java.io.Serializable;

import pushmessages.PushMessageAdapter;
import pushmessages.PushMessageRow;
import pushmessages.PushMessageStore;

import model.TableRow;

import org.json.JSONException;

import utils.LogUtils;

import twspush.TwsPushSubscription;

public class TwsPushFragment extends TableListFragment<TwsPushSubscription> {
    /**
     * Holds the same text as the literal key used when saving and restoring the expanded row.
     */
    public static final String TWS_PUSH_FRAGMENT_LAST_EXPANDED = "tws.push.fragment.last_expanded";
    private PushMessageAdapter m_adapter;
    private View m_contentView;
    /**
     * Read from the arguments; it only matters when no expanded row is being restored.
     */
    private boolean m_expandLatestUnreadMessage;
    private ScrollControlListView m_listView;
    /**
     * One-shot task built during view creation and run after the next table bind, then cleared.
     */
    private Runnable m_postBindTask;
    private ViewportStateSaver m_viewPortRestoreLogic;
    private AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
            // The clicked position indexes the adapter's rows directly. Only non-highlighted rows
            // reach isExpanded; any other row is logged.
            PushMessageRow row = (PushMessageRow) getAdapter(TwsPushFragment.this).getRows().get(position);
            if (row != null && !row.isHighlighted()) {
                getAdapter(TwsPushFragment.this).isExpanded(position);
            } else {
                LogUtils.logError("TwsPushFragment: unknown row type" + row);
            }
        }
    };

    @Override
    public TwsPushSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extra) { return new TwsPushSubscription(subscriptionKey); }

    /**
     * These static accessors let the anonymous listener and runnable reach the fields through the
     * fragment instance.
     */
    static public PushMessageAdapter getAdapter(TwsPushFragment fragment) { return fragment.m_adapter; }

    static public ScrollControlListView getListView(TwsPushFragment fragment) { return fragment.m_listView; }

    @Override
    public TableController adapter() { return m_adapter; }

    @Override
    public void bindTable() {
        super.bindTable();
        // Posting runs the task on a later pass of the UI loop, after this bind completes.
        // Clearing the field keeps it from running again on later binds.
        if (m_postBindTask != null) {
            m_listView.post(m_postBindTask);
            m_postBindTask = null;
        }
    }

    @Override
    public int listId() { return R.id.tws_push_list_view; }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) { LogUtils.logInfo("TwsPushFragment:onCreateGuarded"); }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is re-created, the old table is unbound first, since m_listView still
        // points at the previous list.
        if (m_listView != null) { unbindTable(); }
        m_contentView = inflater.inflate(R.layout.tws_push_list, container, false);
        Bundle bundle = getArguments();
        m_expandLatestUnreadMessage = bundle != null
                && bundle.getBoolean("cylerel.ib_push.expand_latest_unread", false);
        return m_contentView;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        TableRow selectedRow = null;
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToBundle(outState);
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        if (m_adapter != null) { selectedRow = m_adapter.getSelectedRow(); }
        // Only a locked selected row has its key saved, and the cast treats every selected row as
        // a PushMessageRow.
        if (selectedRow != null && selectedRow.isLocked()) {
            outState.putSerializable("tws.push.fragment.last_expanded", ((PushMessageRow) selectedRow).getRowKey());
        }
    }

    @Override
    public void onViewCreatedGuarded(View v, final Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_listView = (ScrollControlListView) getList();
        m_viewPortRestoreLogic = new ViewportStateSaver(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        PushMessageStore pushMessageStore = getOrCreateSubscription().getMessageStore();
        m_adapter = new PushMessageAdapter(getActivity(), pushMessageStore);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.bindContentViews(m_contentView, m_listView, m_adapter);
        // A saved expanded key takes priority; when one is present, the latest-unread option from
        // the arguments is ignored.
        final Serializable expandedKey = savedInstanceState != null ? savedInstanceState.getSerializable("tws.push.fragment.last_expanded") : null;
        if (expandedKey != null) {
            // re-expand the previously expanded row once the table is bound
            m_postBindTask = new Runnable() {
                @Override
                public void run() {
                    // findRowIndex scans the rows with this filter, matching the row whose key
                    // equals the saved one. A negative result means the row is no longer present,
                    // so nothing is expanded or scrolled.
                    int position = TwsPushFragment.getAdapter(TwsPushFragment.this).findRowIndex(new RowFilter() {
                        public boolean matchesKey(PushMessageRow row) {
                            return row.getRowKey().equals(expandedKey);
                        }

                        @Override
                        public boolean accept(Object item) {
                            return matchesKey((PushMessageRow) item);
                        }
                    });
                    if (position >= 0) {
                        TwsPushFragment.getAdapter(TwsPushFragment.this).isExpanded(position);
                        TwsPushFragment.getListView(TwsPushFragment.this).scrollToPosition(position);
                    }
                }
            };
        } else if (m_expandLatestUnreadMessage) { pushMessageStore.setExpandLatest(true); }
    }
}
