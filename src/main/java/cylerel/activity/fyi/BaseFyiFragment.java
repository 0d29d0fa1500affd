/*
 * Shows a table list of FYI notifications and acts as the FyiScreen that a subclass-built list
 * logic reads from. The list view, the viewport saver and the list logic are all created in
 * onViewCreatedGuarded, so adapter(), listView() and the resume path depend on that step having
 * run. A requested FYI log id and an "expand latest unread" flag come from the fragment arguments
 * when the view is built, or from the extras of a later update. They are handed to the logic on
 * resume or on update, then cleared so they act once. A flag in saved state stops the launch
 * arguments from being applied again after a restore.
 */
package cylerel.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.app.R;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.fyi.BaseFyiListLogic;
import cylerel.shared.fyi.FyiScreen;
import cylerel.shared.ui.table.ScrollControlListView;
import cylerel.shared.ui.table.TableAdapter;
import cylerel.shared.util.ValueConsumer;
import cylerel.shared.util.ViewportStateSaver;
import cylerel.ui.table.TableListFragment;

import util.StringUtils;

import utils.LogUtils;

public abstract class BaseFyiFragment <T extends FyiListSubscription> extends TableListFragment<T> implements FyiScreen {
    /**
     * Created by the subclass factory in onViewCreatedGuarded and null before that, so adapter()
     * and onResumeGuarded need the view to exist first.
     */
    private BaseFyiListLogic m_logic;

    private ScrollControlListView m_listView;
    private ViewportStateSaver m_viewPortRestoreLogic;
    private View m_contentView;
    /**
     * One-shot request, set from arguments or update extras and read by the logic through
     * fyiIdToExpand(). clearInitialVariables resets it to null, together with the unread flag
     * below.
     */
    private String m_fyiLogIdToOpen;
    private boolean m_expandLatestUnreadFyi;

    @Override
    public TableAdapter adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public FyiListSubscription subscription() {
        // The cast assumes this fragment's subscription is a FyiListSubscription; any other type
        // throws ClassCastException here.
        return (FyiListSubscription) getSubscription();
    }

    public abstract BaseFyiListLogic createListLogic();

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public String fyiIdToExpand() {
        return m_fyiLogIdToOpen;
    }

    @Override
    public int listId() {
        return R.id.fyi_list_view;
    }

    @Override
    public ScrollControlListView listView() {
        return m_listView;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null list view means the view is being rebuilt for an existing instance, so the
        // old table binding is released before the new layout is inflated.
        if (m_listView != null) {
            unbindTable();
        }

        m_contentView = inflater.inflate(R.layout.fyi_list, container, false);

        // onSaveInstanceGuarded stores CLEAR_INPUT_INTENT=true. A recreated fragment therefore
        // skips the launch arguments and does not reopen the same FYI.
        boolean ignoreNew = savedInstanceState != null && savedInstanceState.getBoolean(BaseNotificationFragment.CLEAR_INPUT_INTENT, false);
        if (!ignoreNew) {
            extractRequestedFyiId(getArguments());
            // getArguments() is dereferenced directly here, so this path needs arguments to be
            // set; extractRequestedFyiId by itself accepts null.
            m_expandLatestUnreadFyi = getArguments().getBoolean("cylerel.fyi.expand_latest_unread", false);
        }

        return m_contentView;
    }

    @Override
    public void onResumeGuarded() {
        // The flag reaches the adapter before super resumes and before refreshData, so the
        // refreshed rows can use it.
        m_logic.getAdapter().setExpandLatestUnread(m_expandLatestUnreadFyi);
        super.onResumeGuarded();

        m_logic.getAdapter().refreshData();

        // The viewport restore is posted so that it runs after the list has handled the refreshed
        // data, rather than against rows not yet laid out.
        m_listView.post(new Runnable() {
            @Override
            public void run() {
                m_viewPortRestoreLogic.restoreViewport(getArguments());
            }
        });

        if (m_logic != null)
            m_logic.expandPendingFyi();

        // Clearing after the expand limits the requested id and the unread flag to this resume. A
        // later resume with no new update expands nothing.
        clearInitialVariables();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        ViewportStateSaver saver = m_viewPortRestoreLogic;
        if (saver != null) {
            saver.saveViewportToBundle(outState);
            // The viewport is stored both in the bundle and in the host activity's intent, so
            // restores that read either source can find it.
            saver.saveViewportToIntent(getActivity().getIntent());
        }
        // Marks the saved state so that onCreateViewGuarded ignores the launch arguments after
        // recreation.
        outState.putBoolean(BaseNotificationFragment.CLEAR_INPUT_INTENT, true);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_listView = (ScrollControlListView) getList();
        m_viewPortRestoreLogic = new ViewportStateSaver(m_listView);
        // First restore attempt, from saved state. onResumeGuarded tries again from the arguments
        // after the data refresh.
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        // instantiate subscription
        getOrCreateSubscription();
        // The logic is built last, after the list view and the subscription exist, so the subclass
        // factory can reach both through the FyiScreen accessors.
        m_logic = createListLogic();
    }

    @Override
    public void startFullAuthenticationIfNeeded(ValueConsumer authConsumer) {
        RoRwSwitchLogic.launchForActivity(getActivity(), authConsumer);
    }

    @Override
    public void updateArrived(Bundle extras) {
        // The Runnable runs inline on the calling thread; nothing is posted. It repeats the resume
        // steps: take the id from the extras, expand it, then clear.
        new Runnable() {
            @Override
            public void run() {
                extractRequestedFyiId(extras);
                if (m_logic != null)
                    m_logic.expandPendingFyi();
                clearInitialVariables();
            }
        }.run();
    }

    private void clearInitialVariables() {
        m_fyiLogIdToOpen = null;
        m_expandLatestUnreadFyi = false;
    }

    private void extractRequestedFyiId(Bundle extras) {
        // Null extras clear any pending id, and a missing key also gives null, so only a non-empty
        // id is logged and expanded.
        m_fyiLogIdToOpen = extras == null ? null : extras.getString("cylerel.fyi.log_id");
        if (StringUtils.isNotEmpty(m_fyiLogIdToOpen)) {
            LogUtils.logWithFlag("FyiActivity: requested to load FYI #" + m_fyiLogIdToOpen, true);
        }
    }
}
