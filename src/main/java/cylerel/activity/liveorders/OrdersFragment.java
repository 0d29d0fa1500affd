/*
 * Shows the live orders of a LiveOrdersSubscription as a list, and cancels one order or all orders
 * from that list. The subscription's OrderHolder supplies the rows and the LiveOrdersLogic that
 * holds the status filter, columns and subscription. A single cancel goes from the context menu to
 * confirm dialog 12, then cancelOrder, then the RO/RW upgrade, then handleUpgradeIntent, which
 * either sends the request or first asks for a manual cancel time. A cancel-all goes from the
 * config menu item to dialog 31 or 134 and then to the same time-dialog-or-send choice. m_adapter
 * is created in onViewCreatedGuarded and is read by most later methods, and the time dialogs get
 * their listeners again after recreation because those lambdas are not kept.
 */
package cylerel.activity.liveorders;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import control.Control;
import control.ControlFlags;

import orderlist.LiveOrderRow;
import orderlist.OrderHolder;
import orderlist.OrderListAdapter;

import app.orders.AccountLiveOrdersLogic;
import app.orders.LiveOrdersLogic;
import app.orders.OrderRow;
import app.orders.TradeFilter;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.activity.futuredelivery.DeliveryIntentActivity;
import cylerel.app.R;
import cylerel.impact.app.eventtrader.EventTraderOrderBottomSheetDialog;
import cylerel.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.ManualCancelTimeDialog;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.BaseTableAdapter;
import cylerel.shared.ui.table.TableLayoutRegistry;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.util.BaseUIUtil;
import cylerel.ui.table.TableListFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import orders.OrderQueryRequest;
import orders.OrderRecord2;
import orders.OrderStatuses;
import orders.OrdersStatusFilter;

import strings.ResourceStrings;

import utils.LogUtils;

import app.contract.ConidExchange;
import app.contract.SecType;

import app.valredex.LiveOrdersSubscription;
import app.valredex.ValreDexArguments;

import util.StringUtils;

/**
 * Lists page config actions through configItemsList for PageConfigProvider, and manages table
 * behaviour through the TableListFragment hooks it overrides.
 */
public class OrdersFragment extends TableListFragment<LiveOrdersSubscription> implements PageConfigProvider {
    /**
     * Extra key written by cancelOrder into the upgrade extras and read back in
     * handleUpgradeIntent; both sides must use the same constant.
     */
    public static final String ORDER_ID = "order_id";
    /**
     * Extra key carrying the row's exchange value, which handleUpgradeIntent passes to
     * Account.requiresManualCancelTime.
     */
    public static final String ACCOUNT_ALLOCATION_ID = "account_allocation_id";
    /**
     * Fragment tags under which the three time dialogs are shown, so onViewCreatedGuarded can find
     * a restored dialog and give it a listener again.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";
    /**
     * Saved-state key for m_pendingCancelOrder, so a restored single-order time dialog still knows
     * which order to cancel.
     */
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";
    /**
     * Assigned only in onViewCreatedGuarded; cancel-all, context menu, click and resume code all
     * read it, so they rely on the view having been created.
     */
    private OrderListAdapter m_adapter;
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";
    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";
    /**
     * Set through columnsChanged and used once in onResumeGuarded, which resets it and
     * resubscribes.
     */
    private boolean m_columnsChanged;

    /**
     * Order id whose manual cancel time dialog is open. It is set when the dialog is shown,
     * cleared when the cancel runs, and carried through saved state.
     */
    private Long m_pendingCancelOrder;

    @Override
    public BaseTableAdapter adapter() {
        return m_adapter;
    }

    /**
     * Uses getOrCreateSubscription, so calling this before the subscription exists creates it.
     */
    public TradeFilter filter() {
        LiveOrdersSubscription subscription = getOrCreateSubscription();
        return subscription.getFilter();
    }

    @Override
    public LiveOrdersSubscription createSubscription(BaseSubscription.SubscriptionKey taskId, Object... args) {
        Bundle b = getArguments();
        String conIdEx = null;
        if (b != null)
            conIdEx = b.getString("cylerel.activity.conidExchange");

        ConidExchange contract = StringUtils.isNotEmpty(conIdEx) ? new ConidExchange(conIdEx) : null;
        return new LiveOrdersSubscription(contract, taskId);
    }

    /**
     * Returns whatever setFilter reports; reload is passed through unchanged.
     */
    public boolean filter(TradeFilter aFilter, boolean reload) {
        LiveOrdersSubscription subscription = getOrCreateSubscription();
        return subscription.setFilter(aFilter, reload);
    }

    /**
     * Action behind dialog 134. If any active row belongs to an account that needs a manual cancel
     * time, the time dialog is shown and that dialog's runnable sends the request later. Example:
     * active rows for accounts A and B, where only B needs a time, makes the set {A, B} and opens
     * the dialog. If no account needs one, the request is sent at once with a null time.
     */
    private final Runnable m_cancelAllCallback = () -> {
        Set<Account> accounts = getAllOrdersAccountList();
        if (!accounts.isEmpty() && hasManualOrderCancelTimeAccount(accounts)) {
            showManualCancelAllOrderTimeDialog();
            return;
        }
        cancelAllOrderInt(null);
    };

    /**
     * Cancels for the selected account, limited to the adapter model's conidExchange, and reports
     * through the refresh-cancel processor. With no selected account nothing is sent.
     */
    private void cancelAllInt(final Long manualOrderCancelTime) {
        final Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            final OrderQueryRequest oqr = OrderQueryRequest.create(account.accountId(), null, m_adapter.getParentModel().getConidExchange(), manualOrderCancelTime);
            Control.getInstance().sendOrderRequest(oqr, getOrCreateSubscription().getRefreshCancelProcessor());
        }
    }

    private void cancelAllOrderInt(final Long manualOrderCancelTime) {
        final Account account = Control.getInstance().getSelectedAccount();
        if (account != null) {
            // Passes order id -1L and no contract, unlike cancelAllInt, and reports through the
            // plain cancel processor.
            final OrderQueryRequest oqr = OrderQueryRequest.create(account.getId(), -1L, null, manualOrderCancelTime);
            Control.getInstance().sendOrderRequest(oqr, getOrCreateSubscription().getCancelProcessor());
        }
    }

    /**
     * Runs when dialog 12 is confirmed. It takes the intent stored by onContextItemSelected and
     * clears it first, so the stored intent is used once. It stops if the order is no longer in
     * the logic's list. Otherwise it hands the order and account to the RO/RW upgrade, and the
     * cancel continues in handleUpgradeIntent.
     */
    private void cancelOrder() {
        final LiveOrdersSubscription subscription = getSubscription();
        if (subscription == null) return;
        Intent pendingIntent = subscription.getIntent();
        subscription.setPendingIntent(null);
        Long orderID = null;
        Bundle bundle = null;
        if (pendingIntent != null) {
            bundle = pendingIntent.getExtras();
            if (bundle != null) {
                orderID = bundle.getLong("cylerel.act.order.orderId");
            }
        }
        if (orderID == null) {
            return;
        }

        // The cast throws ClassCastException if the model's logic is some other LiveOrdersLogic
        // subtype; a null logic passes the cast and is caught just below.
        final LiveOrdersLogic logic = (AccountLiveOrdersLogic) subscription.getTableModel().getLogic();
        // Check if order still in the list before cancelling it
        if (logic == null || logic.indexOfOrder(orderID) < 0) {
            Activity act = getActivity();
            if (act != null) {
                Toast.makeText(act, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND,
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // bundle is non-null here, because orderID can only have been set inside the non-null
        // bundle branch.
        String accountID = bundle.getString("cylerel.act.order.account");
        Bundle extras = new Bundle();
        extras.putLong(ORDER_ID, orderID);
        extras.putString(ACCOUNT_ALLOCATION_ID, accountID);
        roRwSwitchLogic().upgradeRoRw(extras);
    }

    /**
     * Sends only the order id, with no account or contract. manualOrderCancelTime is null for
     * accounts that need no manual time.
     */
    private void cancelOrderInt(final Long orderId, final Long manualOrderCancelTime) {
        final OrderQueryRequest oqr = OrderQueryRequest.create(null, orderId, null,
                manualOrderCancelTime);
        Control.getInstance().sendOrderRequest(oqr, getOrCreateSubscription().getCancelProcessor());
    }

    /**
     * The dialog's values are read when the runnable runs, not when it is built, so the request
     * carries what the user entered.
     */
    private Runnable createManualCancelAllOrderRunnable(final ManualCancelTimeDialog manualCancelTimeDialog) {
        return () -> cancelAllOrderInt(manualCancelTimeDialog.getValuesInMilliSeconds());
    }

    private Runnable createManualCancelAllRunnable(final ManualCancelTimeDialog manualCancelTimeDialog) {
        return () -> cancelAllInt(manualCancelTimeDialog.getValuesInMilliSeconds());
    }

    private Runnable createManualCancelRunnable(final ManualCancelTimeDialog manualCancelTimeDialog,
                                                final Long orderId) {
        return () -> {
            cancelOrderInt(orderId, manualCancelTimeDialog.getValuesInMilliSeconds());
            // Cleared after sending so a later state save no longer stores this order.
            m_pendingCancelOrder = null;
        };
    }

    /**
     * Collects the distinct accounts of rows whose order status is active. Each account is looked
     * up from the row's exchange value, and rows with no order or no matching account are skipped.
     * An empty adapter gives an empty set.
     */
    private Set<Account> getAllOrdersAccountList() {
        final Set<Account> accounts = new HashSet<>();
        List<LiveOrderRow> liveOrderRows = (List) m_adapter.getRows();
        Iterator<LiveOrderRow> iterator = liveOrderRows.iterator();
        while (iterator.hasNext()) {
            OrderRow row = iterator.next();
            OrderRecord2 rec = row != null ? row.getOrder() : null;
            if (rec != null && OrderStatuses.isActive(rec.getOrderStatus())) {
                Account account = Account.getAccount(row.getExchange());
                if (account != null) accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Returns the list's selected item, or null with an error log when the orders list view is not
     * found.
     */
    private Object getSelectedOrder() {
        final ListView listView = (ListView) findViewById(R.id.live_orders_list);

        if (listView != null) {
            return listView.getSelectedItem();
        }

        logger().err("OrdersFragment.OrdersFragment can't find orders list");
        return null;
    }

    /**
     * Stops at the first account that needs a manual cancel time; an empty collection gives false.
     */
    private boolean hasManualOrderCancelTimeAccount(final Collection<Account> list) {
        for (Account account : list) {
            if (account.hasManualOrderCancelTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first callback of the listener is supplied, and it runs the given cancel action.
     * setInitialArguments runs after the listener is attached.
     */
    private void setCancelTimeDialogListener(final ManualCancelTimeDialog manualCancelTimeDialog,
                                             final Runnable runnable) {
        manualCancelTimeDialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                runnable,
                null,
                null
        ));
        manualCancelTimeDialog.setInitialArguments();
    }

    private void showManualCancelAllOrderTimeDialog() {
        final ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelAllOrderRunnable(manualCancelTimeDialog));
        // Shown under its tag in the child fragment manager so onViewCreatedGuarded can find it
        // after recreation.
        manualCancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    private void showManualCancelAllTimeDialog() {
        final ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelAllRunnable(manualCancelTimeDialog));
        manualCancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private void showManualCancelTimeDialog(final Long orderId) {
        final ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        // Stored before the dialog is shown, so a state save while the dialog is open keeps the
        // order id.
        m_pendingCancelOrder = orderId;
        setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelRunnable(manualCancelTimeDialog, orderId));
        manualCancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    private String symbol() {
        final Bundle b = getArguments();
        // Null when there are no arguments; onSaveInstanceGuarded saves this value when it is
        // non-empty.
        return b != null ? b.getString("cylerel.activity.symbol") : null;
    }

    /**
     * Builds the red Cancel All Orders action. It does nothing when the model has no logic. When
     * isPendingOnly is true it asks for RW mode with dialog 31 or 134; otherwise it only shows a
     * toast.
     */
    public void addCancelAllOrdersConfigItem(List<PageConfigContext> list) {
        final PageConfigContext item = new PageConfigContext(
                ResourceStrings.getString(R.string.CANCEL_ALL_ORDERS), PageConfigContext.PageConfigType.ACTION, () -> {
            final OrderHolder tableModel = getOrCreateSubscription().getTableModel();
            final LiveOrdersLogic logic = (LiveOrdersLogic) tableModel.getLogic();
            if (logic == null)
                return;
            if (logic.isPendingOnly()) {
                if (isSearchByConIdEx() && tableModel.getConidExchange() != null) {
                    // Dialog 31 leads in onCreateDialog to cancelAllInt, which is limited to the
                    // model's contract.
                    roRwSwitchLogic().showDialogInRwMode(31);
                } else {
                    // Dialog 134 leads to m_cancelAllCallback and cancelAllOrderInt, which sends
                    // no contract.
                    roRwSwitchLogic().showDialogInRwMode(134);
                }
            } else {
                Context ctx = getContext();
                if (ctx != null) {
                    // inform user there are no orders to cancel
                    Toast.makeText(ctx, ResourceStrings.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, null, "CancelAllOrders", R.drawable.ic_cancel_red);
        // red button
        item.setUseDefaultColor(false);
        // The same theme attribute colours both the text and the icon.
        final int color = R.attr.fg_red_100;
        item.setTextColorAttr(color);
        item.setIconColorAttr(color);
        list.add(item);
    }

    public void changeConidEx(final ConidExchange conidExchange) {
        final LiveOrdersSubscription subscription = getOrCreateSubscription();
        subscription.changeConidEx(conidExchange);
    }

    public void columnsChanged(final boolean columnsChanged) {
        m_columnsChanged = columnsChanged;
    }

    /**
     * In a conidExchange search the menu holds only Cancel All and Manage Columns. Otherwise
     * Cancel All is left out for a local text search, and a separator and the Only Show Pending
     * checkbox follow Manage Columns. The checkbox starts checked when the current status filter
     * is not show-all.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> res = new ArrayList<>();

        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(res);
            res.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION,
                    this::onColumnsConfigure, null, "Columns"));
            return res;
        }

        if (!ValreDexArguments.hasLocalSearchText(getArguments())) {
            // if not local search, we have Cancel All option
            addCancelAllOrdersConfigItem(res);
        }
        res.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION,
                this::onColumnsConfigure, null, "Columns"));
        res.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        // Cast to AccountLiveOrdersLogic; a null logic here would throw NullPointerException on
        // getStatusFilter.
        OrdersStatusFilter statusFilter = ((AccountLiveOrdersLogic) getOrCreateSubscription().getTableModel().getLogic()).getStatusFilter();
        res.add(new PageConfigContext(ResourceStrings.getString(R.string.ONLY_SHOW_PENDING), PageConfigContext.PageConfigType.CHECK_BOX,
                this::onOrdersTypeToggle, !OrdersStatusFilter.showAll(statusFilter), "OnlyShowPending"));
        return res;
    }

    public OrderListAdapter createAdapter(OrderHolder aModel) {
        return new OrderListAdapter(this, aModel);
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        // Any upgrade intent that super does not handle is treated as a single-order cancel, and
        // the method always reports it as handled. A missing order id reads as Long.MIN_VALUE.
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "OrdersFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean handleUpgradeIntent(Activity a, Intent intent) {
                if (super.handleUpgradeIntent(a, intent))
                    return true;
                final long orderID = intent.getLongExtra(ORDER_ID, Long.MIN_VALUE);
                final String accountID = intent.getStringExtra(ACCOUNT_ALLOCATION_ID);
                // The need for a manual cancel time is decided from the account allocation id, not
                // from the selected account.
                if (Account.requiresManualCancelTime(accountID)) {
                    // show manual cancel dialog
                    showManualCancelTimeDialog(orderID);
                } else {
                    cancelOrderInt(orderID, null);
                }
                return true;
            }
        };
    }

    public boolean isSearchByConIdEx() {
        return ValreDexArguments.hasConidExchange(getArguments());
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public String loggerName() {
        return "OrdersFragment";
    }

    /**
     * Opens the column chooser for the live orders layout with requireActivity, which throws if
     * the fragment is not attached.
     */
    public void onColumnsConfigure() {
        final TableLayout layout = TableLayoutRegistry.liveOrdersLayout();
        // open the column chooser
        WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), layout);
    }

    /**
     * Matches the menu item by its title text, so the title must equal the one set in
     * onCreateContextMenu. The row's intent is kept on the subscription for cancelOrder. The
     * method returns true even when no activity or subscription is present.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (StringUtils.areEqual(item.getTitle(),
                ResourceStrings.getString(R.string.CANCEL_ORDER))) {
            final Activity a = getActivity();
            final LiveOrdersSubscription subscription = getSubscription();
            if (a != null && subscription != null) {
                subscription.setPendingIntent(item.getIntent());
                a.showDialog(12);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes the menu comes from an AdapterView; the position check below guards
        // against rows that changed after the long press.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, v, menuInfo);
        final int position = info.position;
        final List rows = m_adapter.getRows();
        OrderRow row = rows.size() > position ? (LiveOrderRow) rows.get(position) : null;
        final OrderRecord2 order = row != null ? row.getOrder() : null;

        // Only rows with an active order get the Cancel item. Its extras use the keys cancelOrder
        // reads back.
        if (order != null && OrderStatuses.isActive(order.getOrderStatus())) {
            final MenuItem item = menu.add(0, 0, 0, ResourceStrings.getString(R.string.CANCEL_ORDER));
            final Intent intent = new Intent();
            intent.putExtra("cylerel.act.order.orderId", row.orderId());
            intent.putExtra("cylerel.act.order.account", row.getExchange());
            item.setIntent(intent);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle b, final Activity a) {
        // Both cancel-all dialogs run the same account check, but id 31 ends in cancelAllInt
        // (selected account and contract) and id 134 in cancelAllOrderInt.
        if (id == 31) {
            return BaseUIUtil.createCancelAllDialog(() -> {
                final Set<Account> accounts = getAllOrdersAccountList();
                if (!accounts.isEmpty() && hasManualOrderCancelTimeAccount(accounts)) {
                    showManualCancelAllTimeDialog();
                    return;
                }
                cancelAllInt(null);
            }, a);
        }
        if (id == 134) {
            return BaseUIUtil.createCancelAllDialog(m_cancelAllCallback, a);
        }
        // Yes runs cancelOrder. No clears the stored intent and removes dialog 12, so the next
        // showDialog(12) builds a fresh dialog instead of reusing a cached one.
        if (id == 12) { //confirm for cancel
            return BaseUIUtil.createQuestionDialog(a,
                    ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES,
                    R.string.NO, () -> cancelOrder(), () -> {
                        final LiveOrdersSubscription subscription = getSubscription();
                        if (subscription != null) {
                            subscription.setPendingIntent(null);
                        }
                        a.removeDialog(12);
                    });
        }
        return super.onCreateDialog(id, b, a);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // A null root means the layout root's XML layout params are not resolved against a parent
        // here.
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    /**
     * Copies the subscription filter's value into the logic and resubscribes. A null filter sets a
     * null value, and a missing logic only logs.
     */
    public void onFilter() {
        LiveOrdersSubscription subscription = getOrCreateSubscription();
        LiveOrdersLogic logic = (AccountLiveOrdersLogic) subscription.getTableModel().getLogic();
        if (logic == null) {
            logger().err(".onFilter can't filter. Logic component was not found");
            return;
        }
        TradeFilter aFilter = subscription.getFilter();
        logic.setFilter(aFilter != null ? aFilter.getValue() : null);
        logic.subscribe();
    }

    /**
     * Needs the order's conidex and a BaseActivity host. When validation is skipped, the checks
     * run in order: event trading in the impact app, a non-bag security type in the impact app, a
     * valid side opening DeliveryIntentActivity, and otherwise the order edit screen. When
     * validation is not skipped, the subscription shows order details.
     */
    public void onItemClickInternal(View v, LiveOrderRow o) {
        OrderRecord2 order = o.getOrder();
        final String conidEx = order != null ? order.getConidex() : null;
        Activity a = getActivity();
        if (conidEx == null || !(a instanceof BaseActivity)) {
            logger().err(".m_listItemClick.onItemClick Click on order without conidExch: " + o.getOrder() + " activity: " + a);
            Toast.makeText(a, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean skipValidation = OrderUtils.shouldSkipValidation(order.getOrderStatus());
        if (skipValidation) {
            SecType secType = SecType.fromCode(order.getSecurityType());
            if (ControlFlags.isImpactApp() && order.isEventTrading()) {
                EventTraderOrderBottomSheetDialog.newInstance(order).show(getParentFragmentManager());
            } else if (ControlFlags.isImpactApp() && !SecType.isInBagTypes(secType)) {
                UnsupportedOrderBottomSheetFragment.newInstance(order).show(getParentFragmentManager());
            } else if (order.isValidSide()) {
                Bundle intentData = new Bundle();
                intentData.putString("cylerel.activity.conidExchange", order.getConidex());
                Intent intent = BaseUIUtil.createIntent(getContext(), DeliveryIntentActivity.class,
                        intentData);
                roRwSwitchLogic().launchIntent(intent);
            } else {
                Intent intent = BaseOrderEditFragment.getStartIntent(a, order, null, null);
                roRwSwitchLogic().launchIntent(intent);
            }
        } else {
            LiveOrdersSubscription subscription = getSubscription();
            subscription.showOrderDetails(order);
        }
    }

    /**
     * Flips the persisted show-all flag and resubscribes at once through onShowAllSwitch(true).
     */
    public void onOrdersTypeToggle() {
        final PersistentConfig config = PersistentConfig.instance;
        config.setShowAllOrders(!config.isShowAllOrders());
        onShowAllSwitch(true);
    }

    /**
     * Base column ids plus the adapter's extra column ids and status bits are pushed into the
     * logic before super.onResumeGuarded runs. After that, a pending column change causes a single
     * resubscribe, and the adapter is refreshed.
     */
    @Override
    public void onResumeGuarded() {
        final List<String> ids = new ArrayList(LiveOrdersSubscription.buildColumnIds());

        // retrieve new column IDs from the extra config
        final List<String> extraIds = m_adapter.getExtraConfig().getColumnIds();
        if (!LogUtils.isEmpty(extraIds))
            ids.addAll(extraIds);
        // retrieve new status bits
        final List<String> extraBits = new ArrayList();
        final List<String> tmpExtraBits = m_adapter.getExtraConfig().getStatusBits();
        if (!LogUtils.isEmpty(tmpExtraBits))
            extraBits.addAll(tmpExtraBits);

        final LiveOrdersSubscription subscription = getOrCreateSubscription();
        final LiveOrdersLogic logic = (AccountLiveOrdersLogic) subscription.getTableModel().getLogic();
        // The column id list goes to replaceOrderIds as the method name stands.
        logic.replaceOrderIds(ids);
        logic.addStatusBits(extraBits);
        super.onResumeGuarded();

        if (m_columnsChanged) {
            m_columnsChanged = false;
            final LiveOrdersSubscription s = getOrCreateSubscription();
            s.resubscribe();
        }
        m_adapter.refresh();
    }

    @Override
    public void onSaveInstanceGuarded(final Bundle outState) {
        final String symbol = symbol();
        if (StringUtils.isNotEmpty(symbol)) {
            outState.putString(SYMBOL_FILTER, symbol);
        }
        outState.putBoolean(ACTIVITY_STORED, true);

        // Saved only while a single-order time dialog is pending; onViewCreatedGuarded reads it
        // back for the restored dialog.
        final Long orderid = m_pendingCancelOrder;
        if (orderid != null) {
            outState.putLong(PENDING_CANCEL_ORDER, orderid);
        }
        super.onSaveInstanceGuarded(outState);
    }

    /**
     * A conidExchange search always uses NONE. Otherwise the persisted flag chooses ALL or NONE.
     * The logic resubscribes only when aRefresh is true.
     */
    public void onShowAllSwitch(boolean aRefresh) {
        final LiveOrdersLogic logic = (LiveOrdersLogic) getOrCreateSubscription().getTableModel().getLogic();
        final OrdersStatusFilter filterStatus = !isSearchByConIdEx() && PersistentConfig.instance.isShowAllOrders()
                ? OrdersStatusFilter.ALL : OrdersStatusFilter.NONE;
        logic.setStatusFilter(filterStatus);

        if (aRefresh) {
            logic.subscribe();
        }
    }

    /**
     * Ignores a position past the adapter's current count, which can happen when rows change
     * between the tap and this call, and ignores header rows.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView v, View view, int position, long id) {
            if (m_adapter.getCount() > position) {
                final LiveOrderRow o = (LiveOrderRow) m_adapter.getItem(position);
                if (!o.isHeader()) {
                    onItemClickInternal(view, o);
                }
            } else {
                logger().err(".m_listItemClick.onItemClick Adapter size changed since click event");
            }
        }
    };

    /**
     * True only when the selected item is a LiveOrderRow with an order in an active status; any
     * other item passes a null status to isActive.
     */
    private boolean allowOrderCancellation() {
        final Object item = getSelectedOrder();
        final String status = item instanceof LiveOrderRow ? ((LiveOrderRow) item).getOrder() != null ? ((LiveOrderRow) item).getOrder().getOrderStatus() : null : null;
        return OrderStatuses.isActive(status);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Hides the table header wrapper when the layout has one.
        View hE = findViewById(R.id.table_header_wrapper);
        if (hE != null) hE.setVisibility(View.GONE);

        final OrderHolder tableModel = getOrCreateSubscription().getTableModel();
        final ListView list = (ListView) initList();
        // Creates m_adapter and attaches it to the model before it is set on the list, so the list
        // never receives a null adapter here.
        tableModel.attachOrdersAdapter(m_adapter = this.createAdapter(tableModel));
        // allow nested scrolling
        list.setNestedScrollingEnabled(true);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.bindContentViews(view, list, m_adapter);

        // Applies the status filter without resubscribing.
        onShowAllSwitch(false);
        registerForContextMenu(list);

        final View e = view.findViewById(R.id.empty_list_view_text);
        if (e != null) {
            // The empty-list text is made as wide as the screen.
            e.getLayoutParams().width = BaseUIUtil.getScreenWidth(getActivity());
        }

        ManualCancelTimeDialog manualCancelTimeDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        // Restored only when saved state exists, because the order id comes from it; getLong
        // returns 0 if the key was never written.
        if (manualCancelTimeDialog != null && savedInstanceState != null) {
            m_pendingCancelOrder = savedInstanceState.getLong(PENDING_CANCEL_ORDER);
            setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelRunnable(manualCancelTimeDialog, m_pendingCancelOrder));
        }

        manualCancelTimeDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (manualCancelTimeDialog != null) {
            // The cancel-all time dialogs need no saved id, so they are given a listener again
            // whenever they are found.
            setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelAllRunnable(manualCancelTimeDialog));
        }

        manualCancelTimeDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (manualCancelTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelAllOrderRunnable(manualCancelTimeDialog));
        }
    }
}
