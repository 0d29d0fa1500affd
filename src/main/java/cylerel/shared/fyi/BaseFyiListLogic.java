/*
 * Wires a notification list screen. The constructor builds the adapter from the host's
 * subscription table model, attaches the adapter and the click, scroll and touch listeners to the
 * host's list view, and scrolls to the selected row whenever the adapter reports it is ready.
 * Static helpers carry the notification log id between intents, falling back to the id kept by the
 * global control. Row clicks open the tapped notification through the subscription, while a tap on
 * a disclaimer row or a further drag at the end of the list closes the notification window.
 */
package cylerel.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import control.Control;

import feature.fyi.lib.model.FYINotification;

import fyicontrol.FyiController;

import cylerel.shared.ui.table.ScrollControlListView;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ValueConsumer;

import app.broker.AppServices;

import res.StringIds;

import utils.LogUtils;

import util.StringUtils;

public abstract class BaseFyiListLogic {
    /**
     * Field initializers run before the constructor body, so this listener and itemClickListener
     * below are already set when the constructor attaches them.
     */
    public final ScrollListener scrollListener = new ScrollListener();
    public final FyiScreen host;
    public final BaseFyiTableModelAdapter adapter;

    public BaseFyiListLogic(FyiScreen host) {
            this.host = host;

            FyiListTableModel tableModel = host.subscription().getTableModel();
            // createAdapter is abstract and is called from this constructor, so a subclass
            // implementation runs before that subclass's own field initializers.
            adapter = createAdapter(host.activity(), tableModel);
            // The adapter runs this after it has matched and selected the remembered row in
            // expandMatchingRow.
            adapter.setOnReadyCallback(new Runnable() {
                @Override
                public void run() {
                    scrollToSelectedRow();
                }
            });

            ScrollControlListView listView = host.listView();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnScrollListener(scrollListener);
            listView.setOnTouchListener(scrollListener);

            BaseUIUtil.bindContentViews(host.contentView(), listView, adapter);
        }

    /**
     * The log id comes from the activity's intent, with the one the notification screen was last
     * started with as fallback. Nothing is added when both are empty.
     */
    public static void putLogId(final Activity activity, final Intent intent) {
        String logId = getLogIdFromIntent(activity);
        if (StringUtils.isEmpty(logId)) {
            logId = Control.getInstance().getFyiLogId();
        }
        // Uses the same extra key that getLogIdFromIntent reads, so the started screen can pass
        // the id on again.
        if (StringUtils.isNotEmpty(logId)) {
            intent.putExtra("cylerel.fyi.log_id", logId);
        }
    }

    /**
     * Uses the same lookup as putLogId. Returns null only when the fallback log id is null.
     */
    public static Intent createFyiIntent(final Activity activity) {
        String logId = getLogIdFromIntent(activity);
        if (StringUtils.isEmpty(logId)) {
            logId = Control.getInstance().getFyiLogId();
        }
        // An empty id from the intent falls through to the fallback, and an empty fallback still
        // produces an intent that carries the empty id.
        if (logId != null) {
            LogUtils.logWithFlag("FyiListLogic: opening FyiActivity to display FYI with ID=" + logId, true);

            // The target activity class is resolved through the app router.
            Intent fyiIntent = new Intent(activity, AppServices.getRouter().getFyiActivityClass());
            fyiIntent.putExtra("cylerel.fyi.log_id", logId);
            return fyiIntent;
        }
        return null;
    }

    /**
     * Returns null when the activity has no intent, no extras or no log id extra.
     */
    public static String getLogIdFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        return bundle != null ? bundle.getString("cylerel.fyi.log_id") : null;
    }

    public static FyiController getFyiController() {
        return AppServices.getSessionFacade().getFyiController();
    }

    public BaseFyiTableModelAdapter getAdapter() {
        return adapter;
    }

    public abstract BaseFyiTableModelAdapter createAdapter(Activity activity, FyiListTableModel tableModel);

    /**
     * Nothing happens when the host has no pending id; otherwise the subscription is asked to open
     * it with the ON_RESUME_NOTIFICATION origin.
     */
    public void expandPendingFyi() {
        String fyiIdToExpand = host.fyiIdToExpand();
        if (StringUtils.isNotEmpty(fyiIdToExpand)) {
            host.subscription().openRow(BaseFyiTableModelAdapter.Origin.ON_RESUME_NOTIFICATION, fyiIdToExpand);
        }
    }

    /**
     * False for a null bundle or when the flag is absent.
     */
    public static boolean isFromSystemNotify(Bundle bundle) {
        return (bundle != null) && bundle.getBoolean("cylerel.fyi.from.system_notify", false);
    }
    /**
     * Only an open controller is closed; the table model gets the notifications-closed message id
     * first.
     */
    public final void dismissNotificationWindow() {
        FyiController controller = getFyiController();
        if (controller != null) {
            if (controller.isOpen()) {
                host.subscription().getTableModel().setMessageId(StringIds.notificationsClosed);
                controller.close();
            }
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Casts every row to FyiTableRow and uses position as a direct index into the
            // adapter's row list.
            FyiTableRow row = (FyiTableRow) getAdapter().getRows().get(position);
            if (row.isDisclaimer()) {
                dismissNotificationWindow();
            } else {
                // The list view selection is set before the subscription is asked to open the
                // row's record id.
                host.listView().selectRow(position);
                host.subscription().openRow(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.getRecord().getId());
            }
        }
    };

    /**
     * Scrolls to the index of the adapter's selected row; a selected row that is absent from the
     * current row list gives -1, and no scroll happens.
     */
    public final void scrollToSelectedRow() {
        FyiTableRow row = (FyiTableRow) adapter.getSelected();
        if (row != null) {
            int rowNum = adapter.getRows().indexOf(row);
            LogUtils.logInfo(String.format("FyiListLogic scrolling to row# %s, %s", rowNum, row.getRecord()));
            if (rowNum >= 0) {
                host.listView().scrollToRow(rowNum);
            }
        }
    }

    /**
     * NORMAL: the end is not in view. LAST_IS_VISIBLE: the last item is on screen. BOTTOM: the
     * list came to rest, or the finger lifted, with the last item visible. BOTTOM_SCROLL: a new
     * drag started from BOTTOM.
     */
    public enum ListState {
        NORMAL,
        LAST_IS_VISIBLE,
        BOTTOM,
        BOTTOM_SCROLL;
    }


    /**
     *  State machine driven by scroll and touch events. When the user keeps scrolling after
     *  reaching the end of the list, the open notification window is dismissed.
     */
    public class ScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

        /**
         * Shared by all three callbacks, each of which advances it from its own events.
         */
        public ListState state = ListState.NORMAL;

        @Override
        public void onScroll(AbsListView view, int inListIndx, int inListChildCount, int outListCount) {
            // The last item is visible when first index plus visible count equals the total; for
            // example, 7 + 3 == 10 items. An empty list counts as visible, since 0 + 0 == 0.
            int sum = inListIndx + inListChildCount;
            boolean isLastVisible = sum == outListCount;

            switch (state) {
                case NORMAL:
                    if (isLastVisible) {
                        state = ListState.LAST_IS_VISIBLE;
                    }
                    break;
                case LAST_IS_VISIBLE:
                    if (!isLastVisible) {
                        state = ListState.NORMAL;
                    }
                    break;
                // Any onScroll in BOTTOM or BOTTOM_SCROLL drops back by visibility alone. Reaching
                // dismissal therefore needs no onScroll call between the drag starting and its
                // end.
                case BOTTOM:
                    if (isLastVisible) {
                        state = ListState.LAST_IS_VISIBLE;
                    } else {
                        state = ListState.NORMAL;
                    }
                    break;
                case BOTTOM_SCROLL:
                    if (isLastVisible) {
                        state = ListState.LAST_IS_VISIBLE;
                    } else {
                        state = ListState.NORMAL;
                    }
                    break;
                default:
                    LogUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            switch (state) {
                case NORMAL:
                    break;
                case LAST_IS_VISIBLE:
                    // The list came to rest with the end in view, so a further drag can now arm
                    // dismissal.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        state = ListState.BOTTOM;
                    }
                    break;
                case BOTTOM:
                    // From BOTTOM, a new drag arms BOTTOM_SCROLL, while a fling goes back to
                    // LAST_IS_VISIBLE.
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:// 0
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL: //1
                            state = ListState.BOTTOM_SCROLL;
                            break;
                        case SCROLL_STATE_FLING: //2
                            state = ListState.LAST_IS_VISIBLE;
                            break;
                        default:
                            break;
                    }
                    break;
                case BOTTOM_SCROLL:
                    switch (scrollState) {
                        // The drag ended at rest while still armed, so the window closes and the
                        // machine restarts at NORMAL.
                        case SCROLL_STATE_IDLE:// 0
                            state = ListState.NORMAL;
                            dismissNotificationWindow();
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL: //1
                            break;
                        case SCROLL_STATE_FLING: //2
                            state = ListState.LAST_IS_VISIBLE;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    LogUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A finger lift acts like reaching idle: it settles LAST_IS_VISIBLE into BOTTOM and
            // closes the window from BOTTOM_SCROLL.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (state) {
                    case NORMAL:
                        break;
                    case LAST_IS_VISIBLE:
                        state = ListState.BOTTOM;
                        break;
                    case BOTTOM:
                        break;
                    case BOTTOM_SCROLL:
                        // For example: rest at the end (BOTTOM), drag again (BOTTOM_SCROLL), lift
                        // the finger, and the window closes.
                        state = ListState.NORMAL;
                        dismissNotificationWindow();
                        break;
                    default:
                        LogUtils.logError("Unknown state in ListScrollListenerMoreLoader.");
                        break;
                }
                return false;
            }
            return false;// Allow processing of touch on  listview.
        }
    }

    public void ensureAuthenticated(ValueConsumer consumer) {
        if (AppServices.getSessionFacade().isAuthenticated()) {
            host.startFullAuthenticationIfNeeded(consumer);
        } else {
            consumer.accept(host.activity());
        }
    }

    public void subscribeSelectedFyi() {
        // Subscribes to the notification of the adapter's expander row. Without an expander row it
        // only logs, and without a controller it does nothing.
        FyiTableRow expanderRow = (FyiTableRow) adapter.getExpanderRow();
        if (expanderRow != null) {
            FYINotification notification = expanderRow.getRecord().getNotification();
            FyiController controller = BaseFyiListLogic.getFyiController();
            if (controller != null) {
                controller.subscribe(notification);
            }
        } else {
            LogUtils.logError("FyiListLogic: failed to subscribe for FYI since no expander row in table adapter.");
        }
    }

    public FyiSubscription getSubscription() {
        return host.subscription();
    }
}
