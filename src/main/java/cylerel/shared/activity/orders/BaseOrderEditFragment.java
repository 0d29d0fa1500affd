/*
 * Runs an order-entry screen for one contract. onCreateGuarded copies the fragment arguments into
 * m_intentData and reads the contract, side, order id and prices from it. onBaseCreateViewGuarded
 * and onViewCreatedGuarded then restore saved state, derive the OCA and local ids, and build the
 * views and the exit dialog. The resume callbacks reload the data holder from saved order data,
 * order rules or the live order. Most methods go through the subscription from getSubscription,
 * which holds the live order, rules, exit action and transmit lock, while m_dataHolder holds the
 * editable fields. Static helpers build the launch, OCA and restart intents, and
 * switchOvernightTrading restarts the activity with the contract swapped.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;
import app.broker.AppServices;
import confirm.CancelOrderConfirmDialog;
import conid.ConidKey;
import app.contract.ConidExchange;
import app.contract.SecType;
import contractdetails.ContractDetailsData;
import control.Control;
import control.ControlFlags;
import control.MarketDataAvailability;
import control.Record;
import dialogs.ActionDialog;
import dialogs.ClipboardUtils;
import dialogs.MessageDialog;
import fields.FieldIds;
import fields.FieldSet;

import cylerel.activity.base.AsyncActivityHost;
import cylerel.activity.contractdetails.TradingIneligibility;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import cylerel.shared.ui.AlertDialogFragment;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.SelectContractIntents;
import cylerel.shared.util.StoragePermissionHelper;
import cylerel.shared.web.DownloadManagerMediator;
import cylerel.shared.web.OpenDownloadedContentBcastReceiver;

import http.HttpClient;
import http.HttpRequest;
import progress.DownloadProgress;
import recent.RecentlyVisited;
import res.StringIds;
import resources.ViewIds;
import strings.ResourceStrings;
import oca.OcaFragmentCallbacks;
import subscription.OrderSubscription;
import threading.ThreadUtils;
import util.LogSink;
import util.StringUtils;
import utils.ClientIdentity;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;
import utils.TaggedLogger;
import utils.TimerUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import orders.OcaGroupManager;
import orders.OrderCallback;
import orders.OrderDetails;
import orders.OrderPresets;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatuses;
import orders.OrderTypeToken;
import orders.OrderView;

import org.json.JSONObject;

/**
 * T is the subscription type handed to ContractOrdersFragment and H the data-holder type kept in
 * m_dataHolder. Subclasses supply the abstract hooks for order rules, transmission,
 * overnight-trading dialogs and advertising, while this class handles lifecycle, intents and
 * dialogs.
 */
public abstract class BaseOrderEditFragment<T extends OrderEditBase, H extends BaseOrderEntryDataHolder> extends ContractOrdersFragment<T> implements OcaFragmentCallbacks, OrderCancelAction.Listener {

    /**
     * Argument key that m_mainOrderUpdater sets to false once the live order reports it is
     * accepted.
     */
    protected static final String FORCE_SUBMIT_MODE = "force_submit_mode";
    public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";

    public static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
    /**
     * Bundle key that carries m_addedToRecentItems across recreation, so the contract is added to
     * recently visited items only once per screen.
     */
    private static final String SAVED_STATE_ADDED_TO_RECENT = "SAVED_STATE_ADDED_TO_RECENT";
    /** @noinspection NotNullFieldNotInitialized*/
    protected H m_dataHolder;

    /**
     * Contract and market-data fields requested by both the record and the snapshot subscriptions.
     * createFlagHolders builds a new FieldSet from this set for each subscription.
     */
    protected final static FieldSet FLAGS = new FieldSet(
        FieldIds.SYMBOL,
        FieldIds.BID,
        FieldIds.ASK,
        FieldIds.LAST,
        FieldIds.BID_SIZE,
        FieldIds.ASK_SIZE,
        FieldIds.LAST_SIZE,
        FieldIds.CHANGE,
        FieldIds.MARKET_DATA_AVAILABILITY,
        FieldIds.HIGH,
        FieldIds.LOW,
        FieldIds.CLOSE,
        FieldIds.OPEN,
        FieldIds.POSITION,
        FieldIds.COMPANY_NAME,
        FieldIds.AVG_PRICE,
        FieldIds.MARKET_VALUE,
        FieldIds.UNREALIZED_PNL,
        FieldIds.CHANGE_PERCENT,
        FieldIds.VOLUME,
        FieldIds.EXCHANGE,
        FieldIds.DAILY_PNL,
        FieldIds.MIN_TICK,
        FieldIds.CONTRACT_DESCRIPTION,
        FieldIds.TRADING_ELIGIBILITY,
        FieldIds.TRADING_INELIGIBILITY_REASONS,
        FieldIds.MARK_PRICE,
        FieldIds.SEC_TYPE,
        FieldIds.UNDERLYING,
        FieldIds.LISTING_EXCHANGE,
        FieldIds.CURRENCY,
        FieldIds.MULTIPLIER,
        FieldIds.EXPIRY,
        FieldIds.STRIKE,
        FieldIds.HALTED,
        FieldIds.PRICE_MAGNIFIER
        );

   /** @noinspection ThisEscapedInObjectConstruction, NotNullFieldNotInitialized*/
    protected final TaggedLogger m_logger = new TaggedLogger(getNameForLog());

    //>> Fields initialized on activity create

    /** @noinspection NotNullFieldNotInitialized*/
    protected ContractDetailsData m_contract;
    /**
     * Order origin from the launch extras. It is read in onCreateGuarded and read again in
     * onBaseCreateViewGuarded, where a missing m_intentData yields null.
     */
    protected String m_origin;
    /** @noinspection NotNullFieldNotInitialized*/
    protected Record m_record;
    /**
     * Holds Double.MAX_VALUE when the "initial_dominant_price" extra is absent. onCreateGuarded
     * uses this value to choose m_initialOrderType.
     */
    protected Double m_initialDominantPrice;
    protected OrderTypeToken m_initialOrderType;

    /**
     * Combo conid from the launch extras. createIntentForRestart reads the same extra from the
     * arguments and copies it only when it is non-empty.
     */
    protected String m_comboConidex;
    /**
     * Placeholder view whose height setupToIncreaseOeHeight keeps in step with the bottom buttons.
     * It stays null when the layout has no order_placeholder view.
     */
    protected View m_placeHolder;

    /**
     * Set by updateRecentlyVisited after its first add. It is saved and restored through
     * SAVED_STATE_ADDED_TO_RECENT, so a recreated screen does not add the contract again.
     */
    private boolean m_addedToRecentItems = false;

    /**
     * Shared by the EU costs mediator and its broadcast receiver. It forwards the download outcome
     * to the subscription's DownloadProgress, and does nothing when there is no subscription or no
     * progress object.
     */
    private final ResultCallback m_downloadCallBack = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            // onResult expects the download URL as a String and passes it to onSuccess, which
            // ignores the URL and only marks the progress as done.
            String url = (String) result;
            onSuccess(url);
        }

        @Override
        public void onError(String error) {
            final OrderEditBase subscription = getSubscription();
            DownloadProgress loader = subscription != null ? subscription.downloadProgress() : null;
            if (loader != null) {
                loader.onFailure();
            }
        }

        public void onSuccess(String url) {
            final OrderEditBase subscription = getSubscription();
            DownloadProgress loader = subscription != null ? subscription.downloadProgress() : null;
            if (loader != null) {
                loader.onSuccess();
            }
        }
    };

    /**
     * Adds a snapshot subscription only when the record's availability is incomplete with VDR and
     * none exists yet, so repeated calls never stack subscriptions. getOrCreateSubscription
     * guarantees a subscription before getSubscription is dereferenced, and the new subscription
     * routes updates through snapshotListenable.
     */
    public void setSnapshotListenerIfNeeded() {
        if (isSnapshotRecordEligible() && ((OrderEditBase) getOrCreateSubscription()).snapshotSubscription() == null) {
            final FieldSet result = createFlagHolders();
            (getSubscription()).setSnapshotSubscription(new OrderSubscription(snapshotListenable(), result));
        }
    }

    /**
     * Compares the availability code stored on m_record against DELAYED. m_record must already be
     * set by onCreateGuarded.
     */
    public boolean isDataDelayed() {
        return MarketDataAvailability.DELAYED.matches(m_record.marketDataAvailability());
    }

    public boolean isIncompleteWithVdr() {
        final String rawPerm = m_record.marketDataAvailability();
        return MarketDataAvailability.isIncompleteWithVdr(rawPerm);
    }

    /**
     * Snapshot eligibility is the same test as isIncompleteWithVdr. Both getRecordOrSnapshot and
     * setSnapshotListenerIfNeeded rely on it.
     */
    public boolean isSnapshotRecordEligible() {
        return isIncompleteWithVdr();
    }

    /**
     * Fetches a fresh record from Control by m_record's code, rather than returning m_record
     * itself.
     */
    public Record getSnapshotRecord() {
        return Control.getInstance().getRecordForCode(m_record.code());
    }

    /**
     * Editing an existing order locks the data holder's editing; it is called from
     * setAndInitDataHolder.
     */
    public void initWithOrderEditMode() {
        m_dataHolder.lockEditing();
    }

    /**
     * New-order mode only reruns checkButtons, which is empty in this class.
     */
    public void initWithNewOrderMode() {
        checkButtons();
    }

    public void initWithOrderSide(char side) {
        m_dataHolder.setOrderSide(side);
    }

    /**
     * Reads the live order's status and passes it to checkOrderIsDone(String). Without a
     * subscription it does nothing.
     */
    public void checkOrderIsDone() {
        final OrderEditBase subscription = getSubscription();
        if (subscription != null) {
            final String status = (String) subscription.liveOrder().status();
            checkOrderIsDone(status);
        }
    }

    /**
     * The two checks are independent, so one status can trigger both. A done status switches the
     * holder to sending and calls onOrderDone. "Cancelled" outside demo mode schedules m_exit on
     * the UI thread 2000 ms later, which finishes the activity unless it is already finishing.
     */
    public void checkOrderIsDone(String status) {

        if (OrderStatuses.isDone(status)) {
            m_dataHolder.startSending();
            onOrderDone(status);
        }

        if ("Cancelled".equals(status) && !ControlFlags.isDemoMode()) {
            TimerUtils.runDelayed("SelfDestructor", 2000L, () -> runOnUiThread(m_exit));
        }
    }

    private View m_tradingIneligibilityReasonsContainer;
    private TextView m_tradingIneligibilityReasonsTextView;

    /**
     * Builds the edit intent for an existing order record. Side, order id and market-data
     * availability come from the record, the origin is always null, and getContractData derives
     * the contract.
     */
    public static Intent getStartIntent(Context ctx, OrderRecord2 orderRecord, Boolean isSameRecord, Double initialDominantPrice) {
        final Character side = orderRecord.side();

        final Long orderId = (Long) orderRecord.orderId();

        final String origin = null;

        final String mktDataAvailability = orderRecord.marketDataAvailability();

        return getStartIntent(ctx, isSameRecord, initialDominantPrice, getContractData(orderRecord), side, orderId, origin, mktDataAvailability);
    }

    private static ContractDetailsData getContractData(OrderRecord2 orderRecord) {
        // The key is filled from the order record's fields, with the record's symbol used both as
        // the symbol and as the underlying.
        final ConidKey key = new ConidKey.Builder(new ConidExchange(orderRecord.conidEx())).symbol(orderRecord.symbol())
                                                                               .secType(orderRecord.secType())
                                                                               .companyName(orderRecord.companyName())
                                                                               .underlying(orderRecord.symbol())
                                                                               .derivative(orderRecord.expiry(), orderRecord.strike(), orderRecord.right(), orderRecord.multiplier())
                                                                               .exchange(orderRecord.exchange())
                                                                               .build();

        return new ContractDetailsData(key);
    }

    /**
     * Where the price goes depends on orderId. With orderId 7 and price 101.5, the extras get
     * orderId 7 and "dominant_price" 101.5. With a null orderId and price 101.5, only
     * "initial_dominant_price" 101.5 is stored, and onCreateGuarded turns that into a LIMIT order
     * type.
     */
    public static Intent getStartIntent(Context ctx, Boolean isSameRecord, Double initialDominantPrice,
            ContractDetailsData contractData, Character side, Long orderId, String orderOrigin, String mktDataAvailability) {
        final Intent orderEditIntent = new Intent(ctx, AppServices.getRouter().orderEditActivity());
        orderEditIntent.putExtra("cylerel.contractdetails.data", contractData);
        orderEditIntent.putExtra("cylerel.act.contractdetails.orderSide", side);
        if (orderId != null) {
            orderEditIntent.putExtra("cylerel.act.order.orderId", orderId);
            if (initialDominantPrice != null) {
                orderEditIntent.putExtra("cylerel.act.order.dominant_price", initialDominantPrice);
            }
        } else if (initialDominantPrice != null) {
            orderEditIntent.putExtra("cylerel.act.order.initial_dominant_price", initialDominantPrice);
        }
        // A non-null value is stored as given.
        if (isSameRecord != null) {
            orderEditIntent.putExtra("cylerel.activity.orders.sameRecord", isSameRecord.booleanValue());
        }
        // An empty origin or availability is left out entirely, so onCreateGuarded reads null for
        // it and keeps the record's own availability.
        if (StringUtils.isNotEmpty(orderOrigin)) {
            orderEditIntent.putExtra("cylerel.act.contractdetails.orderOrigin", orderOrigin);
        }
        if (StringUtils.isNotEmpty(mktDataAvailability)) {
            orderEditIntent.putExtra("cylerel.form.quotes.mktDataAvailability", mktDataAvailability);
        }
        return orderEditIntent;
    }

    /**
     * Copy of the fragment arguments wrapped in an Intent so that the Intent extra getters and
     * their defaults can be used. It is created in onCreateGuarded.
     */
    protected Intent m_intentData;





    /**
     * Returns false for a null order view, for one not yet loaded, and for any status that
     * OrderStatuses does not treat as done.
     */
    public static boolean isOrderDone(OrderView orderView) {
        return orderView != null && orderView.isLoaded() && OrderStatuses.isDone((String) orderView.status());
    }

    public H dataHolder() {
        return m_dataHolder;
    }

    /**
     * Must run before any method that dereferences m_dataHolder. The holder starts hidden, and
     * m_mainOrderUpdater shows it once the live order loads. An order id of zero, which
     * onCreateGuarded stores when the extra is missing, is cleared to null and selects new-order
     * mode; other values select edit mode.
     */
    public void setAndInitDataHolder(H dataHolder) {
        m_dataHolder = dataHolder;
        m_dataHolder.setVisible(false);

        if (!StringUtils.isNull(m_orderId) && LogUtils.isZero(m_orderId)) {
            orderId(null);
            initWithNewOrderMode();
        } else {
            initWithOrderEditMode();
        }

        // A side saved in the edit state overrides the side taken from the intent. A char value of
        // 0 means no side was saved.
        final char sideFromEditState = orderEditState().getSide();
        if (sideFromEditState != (char)0) {
            m_side = sideFromEditState;
        }

        m_logger.log(" (for " + m_contract.contractInfo().toString()  + "). Side: " + m_side, true);

        // Only 'B' or 'S' are pushed to the holder; any other char leaves the holder's side
        // untouched.
        if (m_side == 'B' || m_side == 'S') {
            initWithOrderSide(m_side);
        }
    }

    public abstract String getNameForLog();

    /**
     * Every dialog prepared through this fragment gets the listener that releases the transmit
     * lock when the dialog is dismissed.
     */
    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        dialog.setOnDismissListener(m_dialogDismissListener);
        return super.onPrepareDialog(dialogId, dialog, args);
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return m_dialogDismissListener;
    }

    /**
     * Dismissing a prepared dialog clears the subscription's transmit lock, so transmission is not
     * left blocked after a confirm dialog closes.
     */
    private final DialogInterface.OnDismissListener m_dialogDismissListener = (dialog) -> getSubscription().setTransmitLocked(false);

    /**
     * Maps a dialog id to a dialog. Ids with no case here, and cases that produce null, fall
     * through to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity act) {
        Dialog dialog = null;
        switch (id) {
            // Id 16 delegates to the subscription's own confirmation dialog.
            case 16: {
                dialog = ((OrderEditBase) getSubscription()).createOrderConfirmDialog();
                break;
            }
            case 12: {
                // A control flag chooses between the newer cancel dialog and a plain yes/no
                // question; both are given ORDER_CANCELER.
                if (ControlFlags.isNewCancelDialogEnabled()) {
                    dialog = new CancelOrderConfirmDialog(act, 12, ORDER_CANCELER);
                } else {
                    dialog = BaseUIUtil.createQuestionDialog(getActivity(), ResourceStrings.get(StringIds.cancel_order_question),
                            StringIds.yes, StringIds.no, ORDER_CANCELER, null);
                }
                break;
            }
            case 13: {
                dialog = ((OrderEditBase) getSubscription()).createTransmitTimerDialog();
                break;
            }
            // Returns the exit dialog built in onViewCreatedGuarded. After onDestroyViewGuarded it
            // is null, so the request goes to the superclass.
            case 20: {
                dialog = m_exitDialog;
                break;
            }

            // The transmit question runs ORDER_TRANSMITER on yes, gets TRANSMIT_UNLOCKER as its
            // second action, and can be cancelled.
            case 11: {
                dialog = BaseUIUtil.createQuestionDialog(getActivity(), ResourceStrings.get(StringIds.transmit_order_question), StringIds.yes, StringIds.no, ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
                dialog.setCancelable(true);
                break;
            }

            case 124: {
                dialog = InvalidPresetsDialog.create(act, args);
                break;
            }

            // Currency and price magnifier come from the args given to showDialog and are
            // formatted into a one-button message.
            case 165: {
                final String currency = args.getString("cylerel.order.rule.trading.currency");
                final String magnifier = args.getString("cylerel.order.rule.price.magnifier");

                String message = ResourceStrings.format(StringIds.trading_currency_restricted, currency, magnifier);
                dialog = new MessageDialog(act, 165,
                        null, null, message);
                ((MessageDialog) dialog).setNegativeButton(null, null);
                ((MessageDialog) dialog).setPositiveButton(ResourceStrings.get(StringIds.ok), null);

                break;
            }

            // Delegates to the subclass, passing the args that switchToOvernightTrading puts in.
            case 200: {
                dialog = createOvernightTradingSwitchDialog(args);
                break;
            }
        }

        return dialog == null ? super.onCreateDialog(id, args, act) : dialog;
    }

    /**
     * Allowed only for a new order with a contract and arguments, and only when the contract is
     * not on an overnight exchange or a previous contract is stored to switch back to. For
     * example, a new order opened directly on an overnight exchange with no "previous" extra
     * returns false.
     */
    public boolean allowOvernightTradingSwitch() {
        final ConidKey contract = contractDetails();
        final Bundle arguments = getArguments();
        return !isEditMode() && contract != null && arguments != null &&
                (!contract.conidExchange().isOvernight() || arguments.getParcelable("cylerel.contractdetails.data.previous") != null);
    }

    public abstract AlertDialog createOvernightTradingSwitchDialog(Bundle bundle);

    public abstract void onOrderSubmitted(Long orderId);

    public abstract void onOrderDone(final String status);

    /**
     * Forwards the cancel-started notice from OrderCancelAction to the subscription.
     */
    @Override
    public void cancelStarted() {
        getSubscription().onCancelStarted();
    }

    /**
     * The declined path unlocks transmission and resets the subclass's sliders.
     */
    @Override
    public Runnable negativeCalBack() {
        return () -> {
            getSubscription().setTransmitLocked(false);
            resetSliders();
        };
    }

    /**
     * Extra pixels added to the placeholder height in setupToIncreaseOeHeight; the value is 0
     * here.
     */
    public int bottomPanelExtraPadding() {
        return 0;
    }



    /**
     * Exit action that opens contract search. onResumeGuarded matches it by name through
     * NamedRunnable.equals.
     */
    final protected BaseOrderEditFragment<T, H>.FullSearchRunnable m_fullSearch = new FullSearchRunnable();

    /**
     * Static state used by the simulate methods. simulateOCAOrderEdit passes
     * s_simulatedOCALocalOrderId as the child order id.
     */
    protected static String s_simulatedOCALocalOrderId;
    protected static OrderDataParcelable s_simulatedOCAOrderData;
    protected static OrderDetails s_simulatedOCAOrderRequest;

    /**
     * Kept as fields so that dialogs rebuilt for the same id always receive the same runnable
     * instances.
     */
    private final Runnable ORDER_CANCELER = this::cancelOrder;
    private final Runnable ORDER_TRANSMITER = this::transmitOrder;
    private final Runnable TRANSMIT_UNLOCKER = () -> getSubscription().setTransmitLocked(false);

    /**
     * Applies the loaded live order after submission. It stops when the activity is missing or
     * dead, and it acts only on a loaded OrderViewAdapter.
     */
    private final Runnable m_mainOrderUpdater = new Runnable() {
        @Override
        public void run() {
            if (getActivityIfSafe() == null) {
                LogUtils.logError("OrderEditFragment.onOrderSubmitted ignored: activity is missing or dead");
                return;
            }
            final OrderEditBase subscription = getSubscription();
            final OrderView liveOrder = subscription != null ? subscription.liveOrder() : null;

            if (liveOrder instanceof OrderView.OrderViewAdapter && liveOrder.isLoaded()) {
                final Bundle args = BaseOrderEditFragment.this.requireArguments();
                // The submitted id is written into both the arguments and the restart intent, so a
                // recreated or restarted screen reopens this order in edit mode.
                args.putLong("cylerel.act.order.orderId", subscription.submittedOrderId());
                // An accepted order clears FORCE_SUBMIT_MODE in the arguments.
                if (liveOrder.isAccepted()) {
                    args.putBoolean(FORCE_SUBMIT_MODE, false);
                }
                m_restartIntent.putExtra("cylerel.act.order.orderId", subscription.submittedOrderId());
                dataHolder().setOrderDefault(liveOrder);
                checkOrderIsDone();
                // Row values are pushed to the holder only when the order has no reject reason.
                if (StringUtils.isEmpty(liveOrder.rejectReason())) {
                    m_dataHolder.onRowChanged(liveOrder.row(), true);
                }
                checkButtons();
                dataHolder().refresh();
                // Reveals the holder that setAndInitDataHolder hid, then rechecks per-field
                // visibility.
                dataHolder().setVisible(true);

                dataHolder().checkVisibility();
            }
        }
    };

    public void updateFromDefaultData() {
        updateFromDefaultData(null);
    }

    /**
     * Loads the live order into the holder with options for the given rules type, where null means
     * no type. It then shows any presets error.
     */
    public void updateFromDefaultData(OrderRulesType type) {
        m_dataHolder.loadOrderWithOptions(getSubscription().liveOrder(), true, type);

        showPresetsErrorMessageIfNeeded();
    }

    /**
     * No presets error is shown without order rules or presets, nor for rules of type ON_RESUME.
     */
    public void showPresetsErrorMessageIfNeeded() {
        final OrderPresets presets = (getSubscription()).orderRules() != null ? (getSubscription()).orderRules().presets() : null;
        if (presets != null && (getSubscription()).orderRules().type() != OrderRulesType.ON_RESUME) {
            showPresetsErrorMessageIfNeeded(presets);
        }
    }

    /**
     * Shows dialog 124 only for new orders with a non-empty preset error. The message travels in
     * the bundle under "ERROR_MESSAGE" to the dialog built in onCreateDialog.
     */
    public void showPresetsErrorMessageIfNeeded(OrderPresets presets) {
        final String errMessage = presets != null ? presets.getErr() : null;
        if (StringUtils.isNotEmpty(errMessage) && !isEditMode()) {
            final Bundle arguments = new Bundle();
            arguments.putString("ERROR_MESSAGE", errMessage);
            showDialog(124, arguments);
        }
    }

    public abstract void processOrderRules(OrderRulesResponse rulesResponse, char side);

    public abstract void processIbalgoParameters();

    public abstract void processIbalgoConfig();

    @Override
    public abstract void updateContactOrders();

    public abstract OrderEntryParcelState orderEditState();

    @Override
    public Long orderId() {
        return m_orderId;
    }

    public void orderId(Long orderId) {
        m_orderId = orderId;
    }

    /**
     * A null or zero id means a new order (see isEditMode). setAndInitDataHolder turns zero into
     * null, and onBaseSaveInstanceGuarded saves the id only when it is non-null.
     */
    private Long m_orderId;


    @Override
    public abstract FragmentActivity activity();

    public String orderOrigin() {
        return m_origin;
    }

    /**
     * Stored as an absolute value, so a size extra of -100 becomes 100.
     */
    protected double m_predefinedSize; //used to set size from info within the intent

    /**
     * Set from boolean extras, with false when an extra is absent. isClosePosition unboxes it, so
     * it must be assigned first.
     */
    protected Boolean m_closePosition;
    public boolean isClosePosition() {
        return m_closePosition;
    }

    protected Boolean m_closeSide;
    public boolean isCloseSide() {
        return m_closeSide;
    }

    /**
     * Read in onBaseCreateViewGuarded. createIntentForRestart copies the partition extra only when
     * it is non-empty.
     */
    protected String m_partitionId;
    public String partitionId() {
        return m_partitionId;
    }

    /**
     * When {@link #m_ocaGroupId} is not empty, this order is part of an OCA group.
     */
    public boolean isOCASecondaryOrder() {
        return !StringUtils.isEmpty(m_ocaGroupId);
    }

    /**
     * OCA group id from the launch extras; createIntentForOCAGroupOrder sets it.
     */
    protected String m_ocaGroupId;

    /**
     * Filled from OcaGroupManager when an existing OCA child order is edited and no saved order
     * data was restored.
     */
    protected OrderDataParcelable m_ocaSavedOrderData;

    /** Don't use, this is internal for 'isNewOCASecondaryOrder' and 'isOCASecondaryOrderEdit' */
    protected String m_ocaGroupChildOrderId;

    /**
     * A new OCA secondary order if {@link #m_ocaGroupId} isn't empty BUT {@link #m_ocaGroupChildOrderId} is empty.
     */
    public boolean isNewOCASecondaryOrder() {
        return isOCASecondaryOrder() && StringUtils.isEmpty(m_ocaGroupChildOrderId);
    }

    /**
     * An existing OCA secondary order if {@link #m_ocaGroupId} isn't empty and {@link #m_ocaGroupChildOrderId} is NOT empty.
     */
    public boolean isOCASecondaryOrderEdit() {
        return isOCASecondaryOrder() && !StringUtils.isEmpty(m_ocaGroupChildOrderId);
    }

    /**
     * Finishes the activity and starts restartIntent(). If that is null, it relaunches the
     * activity's own intent, marked with a new counter value. With no activity, only debug builds
     * log the skip.
     */
    public void restartActivityWithRestartIntent() {
        final Runnable actualRestart = () -> {
            final Activity activity = getActivity();
            if (activity != null) {
                final android.content.Intent restartIntent = restartIntent();
                if (restartIntent != null) {
                    activity.finish();
                    activity.startActivity(restartIntent);
                } else {
                    final Intent intent = activity.getIntent();
                    intent.putExtra("cylerel.intent.counter", AsyncActivityHost.nextId());
                    activity.finish();
                    startActivity(intent);
                }
            } else {
                if (ClientIdentity.getInstance().isDebugBuild()) {
                    logger().warning(".restartActivityWithRestartIntent not executed. Activity is null");
                }
            }
        };
        // Runs inline on the main thread and is posted to the UI thread otherwise, because it
        // finishes and starts activities.
        if (ThreadUtils.isMainThread()) {
            actualRestart.run();
        } else {
            runOnUiThread(actualRestart);
        }
    }

    /**
     * A single method-reference instance used as the snapshot subscription's listener, so snapshot
     * updates take the same path as updateFromRecord.
     */
    private final OcaFragmentCallbacks m_snapshotListenable = this::updateFromRecord;
    public OcaFragmentCallbacks snapshotListenable() {
        return m_snapshotListenable;
    }

    /**
     * Always hops to the UI thread, because updateFromRecordImpl changes view visibility and text.
     */
    @Override
    public void updateFromRecord(Record record) {
        runOnUiThread(() -> updateFromRecordImpl(record));
    }

    /**
     * Shows the formatted ineligibility reasons only when the record has reasons and a non-null
     * array; every other case hides the container. The two views come from onViewCreatedGuarded.
     */
    public void updateFromRecordImpl(final Record record) {
        if (TradingIneligibility.hasReasons(record)) {
            final String[] reasons = record.tradingIneligibilityReasons();
            if (reasons != null) {
                m_tradingIneligibilityReasonsContainer.setVisibility(View.VISIBLE);
                m_tradingIneligibilityReasonsTextView.setText(TradingIneligibility.formatReasons(reasons));
            } else {
                m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
            }
        } else {
            m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
        }
        // When the contract is null or lacks a conidEx but the record carries one, the contract is
        // rebuilt from the record.
        if ((m_contract == null || StringUtils.isEmpty(m_contract.contractInfo().conidEx())
                || StringUtils.isEmpty(m_contract.contractInfo().conidEx()))
                && StringUtils.isNotEmpty(record.conidEx())) {
            // Java evaluates the format arguments left to right, so the first %s shows the old
            // contract and the assignment supplies the new one for the second %s.
            m_logger.warning(String.format("Replaced contract data '%s' by '%s'", m_contract, m_contract = ContractDetailsData.fromRecord(record)));
        }
    }

    /**
     * Looks the record up in Control by the contract's conidEx.
     */
    public Record findRecord(ContractDetailsData data) {
        return Control.getInstance().getRecord(data.conidEx());
    }

    public Record record() {
        return m_record;
    }

    /**
     * Adds the contract to recently visited items at most once per screen. The guard flag survives
     * recreation.
     */
    public void updateRecentlyVisited(Record record) {
        if (!m_addedToRecentItems) {
            RecentlyVisited.add(getActivity(), record.contractInfo(), SecType.fromCode(record.secType()));
            m_addedToRecentItems = true;
        }
    }

    /**
     * Returns a fresh snapshot record from Control when eligible, and the subscribed m_record
     * otherwise.
     */
    public Record getRecordOrSnapshot() {
        return isSnapshotRecordEligible() ? getSnapshotRecord() : m_record;
    }

    /**
     * Derived from m_contract in onBaseCreateViewGuarded; it is null when there is no contract.
     */
    private ConidKey m_contractDetails;
    public ConidKey contractDetails() {
        return m_contractDetails;
    }

    /**
     * Checks the route exchange, whereas allowOvernightTradingSwitch checks the conid exchange.
     */
    public boolean isOvernight() {
        return m_contractDetails != null && m_contractDetails.routeExchange().isOvernight();
    }

    public abstract void transmitOrder();

    /**
     * Cancels through OrderCancelAction, with this fragment as its listener, for the holder's
     * account. Without a holder nothing is sent.
     */
    public void cancelOrder() {
        final OrderCancelAction orderCancelAction = new OrderCancelAction(this);
        final H dataHolder = dataHolder();
        if (dataHolder != null) {
            orderCancelAction.cancel(dataHolder.getAccountModel());
        }
    }

    @Override
    public OrderCallback cancelOrderProcessor() {
        return getSubscription().cancelOrderProcessor();
    }

    /**
     * Builds a fresh FieldSet from FLAGS for each record or snapshot subscription.
     */
    public FieldSet createFlagHolders() {
        return new FieldSet(FLAGS);
    }

    protected char m_side;
    public char side() {
        return m_side;
    }

    /**
     * True only when editing an existing order whose live order has loaded.
     */
    public boolean isOrderEditModeWithRecord() {
        final OrderEditBase os = getSubscription();
        return os != null && os.liveOrder() != null &&
                os.liveOrder().isLoaded() && isEditMode();
    }

    /**
     * A null id gives false, an id of 0 gives false, and an id of 42 gives true.
     */
    public boolean isEditMode() {
        return m_orderId != null && !LogUtils.isZero(m_orderId);
    }

    /**
     * Set in onBaseCreateViewGuarded from saved state, the OCA child id, or the elapsed-realtime
     * clock, in that order of preference.
     */
    protected String m_localOrderId;

    /**
     * Locally generated order ID, or the OCA child order ID when editing an OCA secondary order.
     */
    public String localOrderId() {
        return m_localOrderId;
    }

    /**
     * Generates a new local order ID if one was set and resets the order ID.
     */
    public void clearFailedOrderState() {
        // Generates a new local id only if one was already set. Clearing the order id makes
        // isEditMode false.
        if (m_localOrderId != null) {
            m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }
        orderId(null);
    }

    public abstract void initOrderEditState(Bundle savedInstanceState);

    /**
     * The cast to E is unchecked and its type is chosen by the caller. A missing state is logged
     * and returned as null.
     */
    public <E extends OrderEntryParcelState> E restoreOrderEditState(Bundle savedInstanceState) {
        E orderEntryParcelState = (E) savedInstanceState.getParcelable("cylerel.act.order.edit_state");
        if (orderEntryParcelState == null) {
            LogUtils.logError(getClass().getSimpleName() + ".onCreateGuarded cylerel.act.order.edit_state was not found in bundle");
        }
        return orderEntryParcelState;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Saved edit state is restored first, so that setAndInitDataHolder can read the saved
        // side.
        if (savedInstanceState != null) {
            initOrderEditState(savedInstanceState);
        }
        // Wrapping the arguments in an Intent lets the typed extra getters with defaults be used
        // below. getArguments must be non-null here.
        m_intentData = new Intent();
        m_intentData.putExtras(getArguments());

        m_contract = ContractDetailsData.fromIntent(m_intentData);
        // With no side extra the side defaults to buy ('B').
        m_side = m_intentData.getCharExtra("cylerel.act.contractdetails.orderSide", 'B');
        // Resolved from Control by conidEx. The availability step below writes to this record.
        m_record = findRecord(m_contract);
        // the order id too: createSubscription (made right after onCreate) binds an existing order only in edit mode
        m_orderId = m_intentData.getLongExtra("cylerel.act.order.orderId", 0);
        // likewise a close-position ticket's size and flags and the order's origin (createSubscription reads them)
        m_predefinedSize = Math.abs(m_intentData.getDoubleExtra("cylerel.act.contractdetails.orderSize", 0.));
        m_closePosition = m_intentData.getBooleanExtra("cylerel.act.contractdetails.orderClose", false);
        m_closeSide = m_intentData.getBooleanExtra("cylerel.act.contractdetails.orderCloseSide", false);
        m_origin = m_intentData.getStringExtra("cylerel.act.contractdetails.orderOrigin");

        m_comboConidex = m_intentData.getStringExtra("cylerel.activity.order.open.combo.conid");

        // Double.MAX_VALUE marks an absent price. Absent, zero or max gives an EMPTY order type,
        // while a price of 101.5 gives LIMIT.
        m_initialDominantPrice = m_intentData.getDoubleExtra("cylerel.act.order.initial_dominant_price", Double.MAX_VALUE);
        m_initialOrderType = LogUtils.isNullOrZeroOrMax(m_initialDominantPrice) ?
                OrderTypeToken.EMPTY : OrderTypeToken.LIMIT;

        final String mktDataAvailability = m_intentData.getStringExtra("cylerel.form.quotes.mktDataAvailability");
        // Non-empty availability from the extras overrides the value stored on the record.
        if (StringUtils.isNotEmpty(mktDataAvailability)) {
            m_record.marketDataAvailability(mktDataAvailability);
        }

        // Built now from the arguments, so it needs an attached activity for its class.
        m_restartIntent = createIntentForRestart();
    }

    protected OrderDataParcelable m_orderData;
    /**
     * Rereads the launch extras and overwrites the values set in onCreateGuarded; a null
     * m_intentData leaves defaults. It then restores local id, order data, order id and the
     * recent-items flag from saved state.
     */
    public void onBaseCreateViewGuarded(View parent, Bundle savedInstanceState) {
        m_contractDetails = m_contract != null ? m_contract.contractDetails(): null;
        m_predefinedSize = m_intentData != null ? Math.abs(m_intentData.getDoubleExtra("cylerel.act.contractdetails.orderSize", 0.)) : 0.;
        m_closePosition = m_intentData != null && m_intentData.getBooleanExtra("cylerel.act.contractdetails.orderClose", false);
        m_closeSide = m_intentData != null && m_intentData.getBooleanExtra("cylerel.act.contractdetails.orderCloseSide", false);
        m_origin = m_intentData != null ? m_intentData.getStringExtra("cylerel.act.contractdetails.orderOrigin") : null;
        m_orderId = m_intentData != null ? m_intentData.getLongExtra("cylerel.act.order.orderId", 0) : 0;
        m_partitionId = m_intentData != null ? m_intentData.getStringExtra("cylerel.pportfolio.partition.id") : null;
        m_ocaGroupId = m_intentData != null ? m_intentData.getStringExtra("cylerel.act.order.oca_group_id") : null;
        m_ocaGroupChildOrderId = m_intentData != null ? m_intentData.getStringExtra("cylerel.act.order.oca_child_order_id") : null;

        if (savedInstanceState != null) {
            m_localOrderId = savedInstanceState.getString("cylerel.act.order.localOrderId");
            m_orderData = savedInstanceState.getParcelable("cylerel.act.order.orderData");
            // The saved id is used only when the extras gave 0, so an id passed at launch wins.
            if (m_orderId == 0) m_orderId = savedInstanceState.getLong("cylerel.act.order.orderId");
            m_addedToRecentItems = savedInstanceState.getBoolean(SAVED_STATE_ADDED_TO_RECENT, false);
        }

        // Editing an existing OCA child without restored data pulls the child's order data from
        // OcaGroupManager.
        if (isOCASecondaryOrderEdit()) {
            if (m_orderData == null) {
                m_ocaSavedOrderData = OcaGroupManager.getInstance().getChildOrder(m_ocaGroupChildOrderId).getOrderData();
            }
        }

        // Preference order is the saved id, then the OCA child id when editing a child, then the
        // current elapsedRealtime as a string.
        if (m_localOrderId == null) {
            m_localOrderId = isOCASecondaryOrderEdit() ? m_ocaGroupChildOrderId : Long.toString(SystemClock.elapsedRealtime());
        }

        // Looked up on the parent view; setupToIncreaseOeHeight does nothing if it is null.
        m_placeHolder = parent.findViewById(ViewIds.order_placeholder);
    }

    /**
     * A null ocaGroupChildOrderId opens a new secondary order (isNewOCASecondaryOrder). A non-null
     * one edits that child.
     */
    public static android.content.Intent createIntentForOCAGroupOrder(Activity ctx, ContractDetailsData contractDetailsData, char side, String ocaGroupId, String ocaGroupChildOrderId) {
        final Intent orderEditIntent = new Intent(ctx, AppServices.getRouter().orderEditActivity());
        orderEditIntent.putExtra("cylerel.contractdetails.data", contractDetailsData);
        orderEditIntent.putExtra("cylerel.act.contractdetails.orderSide", side);
        orderEditIntent.putExtra("cylerel.act.order.oca_group_id", ocaGroupId);
        orderEditIntent.putExtra("cylerel.act.order.oca_child_order_id", ocaGroupChildOrderId);
        return orderEditIntent;
    }

    /**
     * Cancel needs a login, a loaded live order, and a status that OrderStatuses treats as active.
     */
    @Override
    public boolean cancelIsAllowed() {
        return (Control.getInstance().isLoggedIn() && (((OrderEditBase)getSubscription())).liveOrder().isLoaded() &&
                OrderStatuses.isActive((String) ((OrderEditBase)getSubscription()).liveOrder().status()));
    }

    /**
     * An intent to restart the fragment's Activity.
     */
    private android.content.Intent m_restartIntent;

    public android.content.Intent restartIntent() {
        return m_restartIntent;
    }

    /**
     * Copies selected launch arguments into a new intent for the same activity class. It forces
     * sameRecord to true and sets a fresh counter. Missing numeric and char arguments become 0,
     * and combo conid and partition id are added only when non-empty.
     */
    public android.content.Intent createIntentForRestart() {

        final android.content.Intent restartIntent = new android.content.Intent(getContext(), getActivity().getClass());
        final Bundle args = new Bundle(getArguments());

        restartIntent.putExtra("cylerel.intent.counter", AsyncActivityHost.nextId());
        restartIntent.putExtra("cylerel.contractdetails.data", (ContractDetailsData) args.getParcelable("cylerel.contractdetails.data"));
        restartIntent.putExtra("cylerel.contractdetails.data.previous", (ContractDetailsData) args.getParcelable("cylerel.contractdetails.data.previous"));
        restartIntent.putExtra("cylerel.act.contractdetails.orderSize", args.getDouble("cylerel.act.contractdetails.orderSize"));
        restartIntent.putExtra("cylerel.act.contractdetails.orderSide", args.getChar("cylerel.act.contractdetails.orderSide"));
        restartIntent.putExtra("cylerel.act.contractdetails.orderClose", args.getBoolean("cylerel.act.contractdetails.orderClose"));
        restartIntent.putExtra("cylerel.activity.orders.sameRecord", true);
        restartIntent.putExtra("cylerel.form.quotes.mktDataAvailability", args.getString("cylerel.form.quotes.mktDataAvailability"));
        restartIntent.putExtra("cylerel.act.contractdetails.orderOrigin", args.getString("cylerel.act.contractdetails.orderOrigin"));
        restartIntent.putExtra("cylerel.act.order.orderId", args.getLong("cylerel.act.order.orderId", 0));
        restartIntent.putExtra("cylerel.act.order.oca_group_id", args.getString("cylerel.act.order.oca_group_id"));
        restartIntent.putExtra("cylerel.act.order.oca_child_order_id", args.getString("cylerel.act.order.oca_child_order_id"));

        final String comboConidex = args.getString("cylerel.activity.order.open.combo.conid");
        if (StringUtils.isNotEmpty(comboConidex)) {
            restartIntent.putExtra("cylerel.activity.order.open.combo.conid", comboConidex);
        }

        final String partitionId = args.getString("cylerel.pportfolio.partition.id");
        if (StringUtils.isNotEmpty(partitionId)) {
            restartIntent.putExtra("cylerel.pportfolio.partition.id", partitionId);
        }

        return restartIntent;
    }

    /**
     * Detaches the exit dialog's action before the superclass teardown, then destroys the data
     * holder.
     */
    @Override
    public void onDestroyViewGuarded() {
        if (m_exitDialog != null) {
            m_exitDialog.setAction(null);
            m_exitDialog = null;
        }

        super.onDestroyViewGuarded();

        final BaseOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.destroy();
        }
    }

    /**
     * The SAVE_STATE context tells the holder that the parcel is for instance state.
     */
    public OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext parcelableContext) {
        return dataHolder().toParcelable(parcelableContext);
    }

    /**
     * Order data goes to both outState and the arguments, so onResumeGuarded can recover it from
     * the arguments even when m_orderData is null.
     */
    public void onBaseSaveInstanceGuarded(Bundle outState) {
        outState.putString("cylerel.act.order.localOrderId", m_localOrderId);
        outState.putBoolean(SAVED_STATE_ADDED_TO_RECENT, m_addedToRecentItems);
        final OrderDataParcelable orderDataParcelable = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
        if (orderDataParcelable != null) {
            outState.putParcelable("cylerel.act.order.orderData", orderDataParcelable);
            final Bundle arguments = getArguments();
            if (arguments != null) {
                arguments.putParcelable("cylerel.act.order.orderData", orderDataParcelable);
        }
        }
        // A null order id is not saved, and onBaseCreateViewGuarded then reads 0 back.
        if (m_orderId != null) {
            outState.putLong("cylerel.act.order.orderId", m_orderId);
        }
    }

    /**
     * Leaves the screen using the default exit action.
     */
    public void navigateAway() { navigateAway(m_exit); }

    /**
     * Marks the subscription as navigating away. A valid holder asks for confirmation through the
     * exit dialog, which must exist; otherwise the action runs at once.
     */
    public void navigateAway(Runnable action) {
        getSubscription().setNavigatingAway(true);
        final H dataHolder = dataHolder();
        if (dataHolder != null && dataHolder.isValid()) {
            updateExitDialogAction(action);
            m_exitDialog.safeShow();
        } else {
            action.run();
        }
    }

    /**
     * Finishes an activity that is not already finishing, and reports RESULT_OK only when the
     * holder says the order was submitted.
     */
    private final Runnable m_exit = new NamedRunnable("exit") {
        @Override
        public void run() {
                final Activity activity = getActivity();
                if(activity != null && !activity.isFinishing()) {
                    final H dataHolder = dataHolder();
                    if (dataHolder != null && dataHolder.isSubmitted()) {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    activity.finish();
                }
        }
    };

    /**
     * Created in onViewCreatedGuarded and cleared in onDestroyViewGuarded, which limits
     * navigateAway and updateExitDialogAction to that window.
     */
    private ActionDialog m_exitDialog;

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Yes runs the subscription's exit action. updateExitDialogAction sets that same runnable
        // on both the subscription and this dialog.
        m_exitDialog = new ActionDialog(getActivity(), 20) {
            @Override
            public void onCreate(Bundle dialogState) {
                setMessageText(StringIds.discard_order_changes);
                setNegativeButton(ResourceStrings.get(StringIds.no), null);
                setPositiveButton(ResourceStrings.get(StringIds.yes), this::runExitAction);

                super.onCreate(dialogState);
            }

            private void runExitAction() {
                final OrderEditBase subscription = BaseOrderEditFragment.this.getSubscription();
                final Runnable runnable = subscription != null ? subscription.exitAction() : null;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        m_tradingIneligibilityReasonsContainer = view.findViewById(ViewIds.trading_ineligibility_reasons_container);
        m_tradingIneligibilityReasonsTextView = (TextView) view.findViewById(ViewIds.trading_ineligibility_reasons_text);
        // A conditions dialog that survived recreation gets the listener reattached, so its Remove
        // button still resets the conditions.
        final Fragment conditionsDialog = activity().getSupportFragmentManager()
                .findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG);
        if (conditionsDialog != null) {
            ((AlertDialogFragment) conditionsDialog).setOnAlertDialogFragmentListener(m_alertDialogListener);
        }
    }

    /**
     * Clears the holder's selections, then restores saved order data once. Failing that, it loads
     * defaults for a new order whose rules are known and not yet requested. It then reapplies
     * dirty flags and the live order and refreshes the buttons.
     */
    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();

        final H dataHolder = dataHolder();
        if (dataHolder == null) return;

        final OrderEditBase os = (OrderEditBase) getSubscription();
        final OrderRulesResponse orderRules = os != null ? os.orderRules() : null;
        dataHolder.clearSelections();

        if (m_orderData != null) {
            updateFromSavedState(m_orderData);

            m_orderData = null;//restore only once
        } else if (m_orderId == null && orderRules != null && !os.isOrderRequested()) {
            updateFromDefaultData();
        }

        restoreOrderDataDirtyFlagsIfNeeded();
        updateMainOrderFromOrderData();

        checkButtons();
    }

    /**
     * ORs the saved flags into the fields by index, so the array must match the holder's field
     * order. Clearing the flags afterwards makes the restore happen only once.
     */
    public void restoreOrderDataDirtyFlagsIfNeeded() {
        final OrderEntryParcelState editState = orderEditState();
        if (editState == null) return;

        final boolean[] dirtyFlags = editState.getFlags();
        final BaseOrderEntryDataHolder dataHolder = dataHolder();
        if (dirtyFlags != null && dataHolder != null) {
            for (int i = 0; i < dataHolder.size(); i++) {
                final OrderEntryPresenter field = (OrderEntryPresenter) dataHolder.get(i);
                field.setDirty(field.isDirty() || dirtyFlags[i]);
                field.notifyChanged();
            }
            editState.setFlags(null);
        }
    }

    /**
     * Records each field's dirty state by index, so restoreOrderDataDirtyFlagsIfNeeded can reapply
     * it after recreation.
     */
    public void saveOrderDataDirtyFlags() {
        final OrderEntryParcelState editState = orderEditState();
        if (editState == null) return;

        final BaseOrderEntryDataHolder dataHolder = dataHolder();
        final boolean[] dirtyFlags = new boolean[dataHolder.size()];
        for (int i = 0; i < dataHolder.size(); i++) {
            dirtyFlags[i] = ((OrderEntryPresenter) dataHolder.get(i)).isDirty();
        }
        editState.setFlags(dirtyFlags);
    }

    public void updateFromSavedState(OrderDataParcelable savedState) {
        m_dataHolder.loadOrder(savedState);
    }

    /**
     * Applies the live order to the data holder on the UI thread.
     */
    public void updateMainOrderFromOrderData() {
        runOnUiThread(m_mainOrderUpdater);
    }

    /**
     * Applies rules from the subscription if the holder has not loaded them. It picks up order
     * data that onBaseSaveInstanceGuarded put in the arguments, then rebinds the exit action.
     */
    @Override
    public void onResumeGuarded() {
        final OrderEditBase subscription = (OrderEditBase) getSubscription();
        final OrderRulesResponse responseOnCreate = subscription != null ? subscription.orderRules() : null;

        if (responseOnCreate != null && !m_dataHolder.isResponseLoaded()) {
            m_dataHolder.updateRules(responseOnCreate, m_side);
        }

        final Bundle currentArgs = this.getArguments();
        if (m_orderData == null && currentArgs != null) {
            m_orderData = (OrderDataParcelable) currentArgs.getParcelable("cylerel.act.order.orderData");
        }

        if (subscription != null) {
            final Runnable currentExit = subscription.exitAction();
            // NamedRunnable compares by name, so a matching runnable from another fragment
            // instance is replaced by this fragment's own m_exit or m_fullSearch.
            if (StringUtils.objectsEqual(currentExit, m_exit)) {
                subscription.setExitAction(m_exit);
            } else if (StringUtils.objectsEqual(currentExit, m_fullSearch)) {
                subscription.setExitAction(m_fullSearch);
            }
            updateExitDialogAction(subscription.exitAction());
        }

        // Refreshes recurring-investment data on each resume; this needs an attached context.
        RecurringInvestmentManager.getInstance().refresh(requireContext());
    }

    /**
     * A null action falls back to m_exit. The subscription and the exit dialog always receive the
     * same runnable.
     */
    public void updateExitDialogAction(Runnable runnable) {
        if (runnable == null) {
            runnable = m_exit;
        }
        final OrderEditBase subscription = getSubscription();
        if (subscription != null) {
            subscription.setExitAction(runnable);
        }
        m_exitDialog.setAction(runnable);
    }

    /**
     * With skipIfSet false, an existing record subscription is always replaced. With true, one is
     * created only if none exists.
     */
    public void setRecordListener(boolean skipIfSet) {
        final OrderEditBase subscription = getSubscription();
        if (!skipIfSet || subscription.recordSubscription() == null) {
            final FieldSet fields = createFlagHolders();
            subscription.setRecordSubscription(new OrderSubscription(this, fields));
        }
    }

    public abstract void resetSliders();

    public void checkButtons() {
    }

    /**
     * The tag check keeps a second copy of the dialog from being shown while one is present.
     */
    public void showAccountNotSelectedDialog() {
        final AlertDialogFragment dialog = new AlertDialogFragment();
        final Bundle bundle = AlertDialogFragment.createFragmentBundle(209,
                null,
                ResourceStrings.get(StringIds.account_not_selected),
                ResourceStrings.get(StringIds.ok),
                null);
        dialog.setArguments(bundle);
        final FragmentManager supportFragmentManager = activity().getSupportFragmentManager();
        if (supportFragmentManager.findFragmentByTag(ACCOUNT_NOT_SELECTED_DIALOG_TAG) == null) {
            dialog.show(supportFragmentManager, ACCOUNT_NOT_SELECTED_DIALOG_TAG);
        }
    }

    /**
     * Dialog 208 uses m_alertDialogListener, which is reattached after recreation in
     * onViewCreatedGuarded.
     */
    public void showOrderConditionsRemoveDialog() {
        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setOnAlertDialogFragmentListener(m_alertDialogListener);

        final Bundle bundle = AlertDialogFragment.createFragmentBundle(208,
                ResourceStrings.get(StringIds.remove_order_conditions_title),
                ResourceStrings.get(StringIds.remove_order_conditions_message),
                ResourceStrings.get(StringIds.remove),
                ResourceStrings.get(StringIds.cancel),
                true);
        dialog.setArguments(bundle);
        final FragmentManager supportFragmentManager = activity().getSupportFragmentManager();
        if (supportFragmentManager.findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG) == null) {
            dialog.show(supportFragmentManager, ORDER_CONDITIONS_REMOVE_DIALOG_TAG);
        }
    }

    private final AlertDialogFragment.Listener m_alertDialogListener = new AlertDialogFragment.Listener() {
        @Override
        public void onDialogDismissed(int dialogId, DialogInterface dialog) {
        }

        @Override
        public void onDialogCancelled(int dialogId, DialogInterface dialog) {
        }

        @Override
        public void onDialogButtonClicked(int dialogId, DialogInterface dialog, int buttonId) {
            // Only the positive button of dialog 208 resets the order conditions, and only when
            // the holder has a conditions controller.
            if (dialogId == 208) {
                if (buttonId == Dialog.BUTTON_POSITIVE) {
                    final OrderConditionsController controller = m_dataHolder.getConditionsController();
                    if (controller != null) {
                        controller.resetConditions();
                    }
                }
            }
        }
    };

    private static final String ACCOUNT_NOT_SELECTED_DIALOG_TAG = "ACCOUNT_NOT_SELECTED_DIALOG_TAG";
    private static final String ORDER_CONDITIONS_REMOVE_DIALOG_TAG = "ORDER_CONDITIONS_REMOVE_DIALOG_TAG";

    /**
     * Never shows in demo mode. If the user already has plans, the ad flag is turned off for good
     * and false is returned. Otherwise the ad needs the flag, a record that allows recurring
     * investment, a holder whose account is eligible, and no prior dismissal.
     */
    public boolean showRecurringInvestmentAds(Record record) {
        if (ControlFlags.isDemoMode()) return false;

        boolean shouldShowAds = PersistentConfig.instance.isRecurringInvestmentsOrderAds();
        if (shouldShowAds && RecurringInvestmentManager.getInstance().planCount() > 0) {
            PersistentConfig.instance.setRecurringInvestmentsOrderAds(false);
            return false;
        }
        return shouldShowAds && record.isRecurringInvestmentAllowed()
                && m_dataHolder != null && RecurringInvestmentManager.getInstance().isAvailableFor(m_dataHolder.getAccountModel())
                && !RecurringInvestmentManager.getInstance().isDismissed();
    }

    public abstract void updateRecurringInvestmentAds(Record record);

    /**
     * Does nothing without an account. Otherwise it turns the ad flag off and opens recurring
     * investments for this contract and account, logging when the activity is gone.
     */
    public void openRecurringInvestments() {
        final Account accountModel = dataHolder().getAccountModel();
        if (accountModel != null) {
            PersistentConfig.instance.setRecurringInvestmentsOrderAds(false);
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                RecurringInvestmentManager.open(activity, record().contractInfo().conid(), accountModel.accountId());
            } else {
                logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            }
        }
    }

    /**
     * Opens a buy order in a fixed OCA group with no child id, so the new screen runs as a new
     * secondary order. It needs restartIntent to be set.
     */
    public void simulateNewOCAOrder() {
        final android.content.Intent orderEntryIntentWithRequest =
                restartIntent();
        final ContractDetailsData contractDetailsData = (ContractDetailsData) orderEntryIntentWithRequest.getParcelableExtra("cylerel.contractdetails.data");

        final android.content.Intent ocaOrderSubmit = createIntentForOCAGroupOrder(activity(), contractDetailsData, 'B', "83", null);

        startActivity(ocaOrderSubmit);
    }

    /**
     * Same as above but passes the static simulated local id, so the new screen edits that child.
     */
    public void simulateOCAOrderEdit() {

        final android.content.Intent orderEntryIntentWithRequest =
        restartIntent();
        final ContractDetailsData contractDetailsData = (ContractDetailsData) orderEntryIntentWithRequest.getParcelableExtra("cylerel.contractdetails.data");

        final android.content.Intent ocaOrderSubmit = createIntentForOCAGroupOrder(activity(), contractDetailsData, 'B', "83",
                s_simulatedOCALocalOrderId);

        startActivity(ocaOrderSubmit);
    }

    /**
     * Suppresses id 201 through ClipboardUtils before hiding the ad.
     */
    public void hideAndSuppressOvernightTradingAd() {
        ClipboardUtils.suppress(201);
        hideOvernightTradingAd();
    }

    public abstract void hideOvernightTradingAd();

    public abstract void addOvernightTradingAdIfNeeded(View view, OrderRulesResponse rulesResponse);

    /**
     * Exit action named "full_search" that opens contract search for m_symbol. setSymbol must be
     * called first for the search to carry a symbol.
     */
    public class FullSearchRunnable extends NamedRunnable {
        public FullSearchRunnable() {
            super("full_search");
        }

        public String m_symbol;

        public void setSymbol(String symbol) {
            m_symbol = symbol;
        }

        @Override
        public void run() {
            // Any side other than 'B' or 'S' falls back to buy.
            char side = m_side == 'B' || m_side == 'S' ? m_side : 'B';
            Activity activity = getActivityIfSafe();
            if (activity != null) {
                android.content.Intent contractDetailsIntent = SelectContractIntents.createOrderEditIntent(activity, side, m_symbol, true);
                startActivity(contractDetailsIntent);
            }
        }
    }

    /**
     * Download mediator whose receiver, on failure, fetches an error report from m_errorReportUrl
     * before reporting the failure.
     */
    public class EUCostsDownloadManagerMediator extends DownloadManagerMediator {
        public EUCostsDownloadManagerMediator(DownloadManagerMediator.Host host, LogSink logSink, ResultCallback downloadCallback) {
            super(host, logSink, downloadCallback);
        }

        @Override
        public BroadcastReceiver createReceiver(long requestId) {
            // Each receiver reports to the fragment's m_downloadCallBack and logs through the
            // fragment logger.
            return new ExtraActionsOnFailContentBcastReceiver(requestId,
                    BaseOrderEditFragment.this.m_downloadCallBack, BaseOrderEditFragment.this.logger());
        }

        public class ExtraActionsOnFailContentBcastReceiver extends OpenDownloadedContentBcastReceiver {

            public ExtraActionsOnFailContentBcastReceiver(long downloadId,
                    ResultCallback downloadCallback,
                    LogSink logger) {
                super(downloadId, downloadCallback, logger);
            }

            @Override
            public String getName() {
                return "ExtraActionsOnFailContentBcastReceiver";
            }

            /**
             * With an error-report URL it requests that URL with JSON headers, then reports the
             * failure with either the report body or the request error, plus originalRequestData.
             * Without one it reports the original reason with a note.
             */
            @Override
            public void downloadFailed(final Context context, final String fileUrl, String failReason) {
                final String errorReportUrl = EUCostsDownloadManagerMediator.this.m_errorReportUrl;
                if (StringUtils.isNotEmpty(errorReportUrl)) {
                    HttpClient httpClient = HttpClient.getInstance();
                    Map<String, String> headersMap = new HashMap<>();
                    headersMap.put("Accept", "application/json");
                    headersMap.put("Content-Type", "application/json");
                    headersMap.put("User-Agent", "Mozilla/5.0");
                    HttpRequest request = new HttpRequest(httpClient, errorReportUrl, null, headersMap, null);

                    HttpClient.getInstance().execute(request, new ResultCallback() {
                        @Override
                        public void onError(String errorText) {
                            String failReason = "Can't download error report. Reason: " + errorText +
                                    "Original data in request: " + originalRequestData();
                            ExtraActionsOnFailContentBcastReceiver.super.downloadFailed(context, fileUrl, failReason);
                        }

                        @Override
                        public void onResult(Object result) {
                            onDownloaded((byte[]) result);
                        }

                        public void onDownloaded(byte[] errorReportContent) {
                            // The report bytes are decoded as UTF-8 before being placed in the
                            // failure reason.
                            final String errorReport = new String(errorReportContent, StandardCharsets.UTF_8);
                            String failReason = errorReport + "Original data in request: " +
                                    originalRequestData();
                            ExtraActionsOnFailContentBcastReceiver.super.downloadFailed(context, fileUrl, failReason);
                        }
                    });
                } else {
                    super.downloadFailed(context, fileUrl, failReason + " Error explanation was not request from service."+
                            " URL is empty. Original data in request: " + originalRequestData());
                }
            }
        }

        @Override
        public String getListenerName() {
            return "DownloadFileListener";
        }

        /**
         * The error URL must be stored before the download starts, because the receiver reads it
         * when a failure arrives. The download is started as a PDF with a length of 0.
         */
        public void startDownloadWithUrl(String validOrderDetailsIbkrEuCostsReportUrl, String errorReportUrl) {
            this.m_errorReportUrl = errorReportUrl;
            onDownloadStart(validOrderDetailsIbkrEuCostsReportUrl, null, null, "application/pdf", 0L);
        }

        public String m_errorReportUrl;

        /**
         * Gives "ABSENT" when no error URL was set, so failure messages always carry a value.
         */
        public final String originalRequestData() {
            return StringUtils.isNotEmpty(m_errorReportUrl) ? m_errorReportUrl : "ABSENT";
        }
    }

    /**
     * The host returns false from canRequestStoragePermission and its requestStoragePermission
     * does nothing; the fragment handles permission in requestOrderPreviewWithIbkrEuCostReport.
     */
    protected final BaseOrderEditFragment<T, H>.EUCostsDownloadManagerMediator m_downloadManagerMediator =
            new EUCostsDownloadManagerMediator(new DownloadManagerMediator.Host() {
        @Override
        public Activity getActivity() {
            return BaseOrderEditFragment.this.getActivity();
        }

        @Override
        public boolean canRequestStoragePermission() {
            return false;
        }

        @Override
        public void requestStoragePermission() {}

    }, new TaggedLogger(BaseOrderEditFragment.class.getSimpleName() + ".DownloadManagerMediator"), m_downloadCallBack);

    public BaseOrderEditFragment<T, H>.EUCostsDownloadManagerMediator downloadManagerMediator() {
        return m_downloadManagerMediator;
    }

    /**
     * Validation errors are shown instead of a preview. Otherwise the preview is marked pending.
     * When requestPermissionIfMissing returns false, the flag is cleared and the preview is
     * requested now. When it returns true, the flag stays set so that storagePermissionsChanged
     * can retry.
     */
    public void requestOrderPreviewWithIbkrEuCostReport() {
        final OrderEditBase os = (OrderEditBase) locateSubscription();
        if (os != null) {
            final H dataHolder = dataHolder();
            final StringBuilder validationErrors = dataHolder != null ? dataHolder.buildDescription() : null;
            if (StringUtils.isNotEmpty(validationErrors)) {
                os.setMessageState(validationErrors.toString());
            } else {
                os.setPreviewPending(true);
                if (!StoragePermissionHelper.requestPermissionIfMissing(activity())) {
                    os.setPreviewPending(false);
                    os.requestOrderPreviewWithIbkrEuCostReport();
                } else {
                    LogUtils.logError("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
                }
            }
        } else {
            LogUtils.logError("BaseOrderEditFragment: failed to request Order Preview for IBKR EU Cost Report since no order subscription available.");
        }
    }

    @Override
    public void storagePermissionsChanged(boolean isPermissionGranted) {
        super.storagePermissionsChanged(isPermissionGranted);

        // After permission is granted, any preview left pending is requested again on the main
        // thread.
        if (isPermissionGranted) {
            m_downloadManagerMediator.onStoragePermissionGranted();

            final OrderEditBase os = getSubscription();
            if (os != null && os.isPreviewPending()) {
                BaseTwsPlatform.runOnMainThread(this::requestOrderPreviewWithIbkrEuCostReport);
            }
        }
    }



    /**
     * Sends a rules request only when the holder produces JSON for this type. The subscription
     * must be an OrderBaseActivity for the cast to succeed.
     */
    public void requestSecondaryRules(final OrderRulesType type, boolean forceRequest) {
        final H dataHolder = dataHolder();
        final JSONObject jsonRequest = dataHolder != null ? dataHolder.toJson2(type, forceRequest) : null;
        if (jsonRequest != null) {
            final OrderBaseActivity orderFragment = (OrderBaseActivity)getOrCreateSubscription();
            orderFragment.onOrderRules(type, jsonRequest);
        }
    }

    /**
     * The height is the button bar's height minus the view's top plus the extra padding. With
     * button top 780, bottom 900, view top 20 and padding 0, the height is 100. Only a changed
     * height triggers requestLayout, which keeps the layout listener from looping.
     */
    public void setupToIncreaseOeHeight(final View bottomButtons, final  View view) {
        if (m_placeHolder != null) {
            bottomButtons.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                final int height = bottomButtons.getBottom() - bottomButtons.getTop() - view.getTop() + bottomPanelExtraPadding();
                if (m_placeHolder.getLayoutParams().height != height) {
                    m_placeHolder.getLayoutParams().height = height;
                    m_placeHolder.requestLayout();
                }
            });
        }
    }

    /**
     * Returns early with no contract, when already overnight, or when switching is not allowed.
     * With no valid holder, or when id 200 is suppressed, it switches at once; otherwise it asks
     * through dialog 200.
     */
    public void switchToOvernightTrading() {
        final ConidKey contract = contractDetails();
        if (contract == null || contract.conidExchange().isOvernight() || !allowOvernightTradingSwitch()) return;
        final H dataHolder = dataHolder();
        if (dataHolder == null || !dataHolder.isValid() || ClipboardUtils.isSuppressed(200)) {
            switchOvernightTrading(true);
            return;
        }

        final Bundle arguments = new Bundle();
        arguments.putBoolean("cylerel.act.order.overnight_trading_enable_or_disable", true);
        showDialog(200, arguments);
    }

    /**
     * Rewrites the contract extras in the restart intent and restarts with sameRecord false.
     */
    public void switchOvernightTrading(boolean enable) {
        final android.content.Intent restartIntent = restartIntent();
        if (restartIntent == null) return;

        // Switching off uses the stored previous contract. Switching on uses the previous contract
        // if one is stored, or else copies the current key onto an "OVERNIGHT" exchange. In each
        // case the old contract becomes "previous".
        restartIntent.putExtra("cylerel.activity.orders.sameRecord", false);
        final ContractDetailsData currentContract = (ContractDetailsData)restartIntent.getParcelableExtra("cylerel.contractdetails.data");
        final ConidExchange currentConidExchange = currentContract.conidExchange();
        if (currentConidExchange.isOvernight() && !enable) {
            final ContractDetailsData previousContract = (ContractDetailsData)restartIntent.getParcelableExtra("cylerel.contractdetails.data.previous");
            // An overnight-only launch has nothing to switch back to, so the activity is finished
            // instead.
            if (previousContract == null) {
                LogUtils.logError("OrderEditFragment: Invalid state. Trying to switch off Overnight Trading "+
                        "on order entry that was originally opened for OVERNIGHT exchange");
                activity().finish();
                return;
            }
            restartIntent.putExtra("cylerel.contractdetails.data", previousContract);
            restartIntent.putExtra("cylerel.contractdetails.data.previous", currentContract);
        } else if (!currentConidExchange.isOvernight() && enable) {
            final ContractDetailsData previousContract = (ContractDetailsData)restartIntent.getParcelableExtra("cylerel.contractdetails.data.previous");
            if (previousContract != null) {
                restartIntent.putExtra("cylerel.contractdetails.data", previousContract);
                restartIntent.putExtra("cylerel.contractdetails.data.previous", currentContract);
            } else {
                // For example, a contract on a regular exchange with no previous contract keeps
                // its conid, moves to "OVERNIGHT" as its exchange and listing exchange, and stays
                // stored as previous.
                final ConidExchange overnightConidExchange = new ConidExchange(currentConidExchange.conid(), "OVERNIGHT");
                final ConidKey.Builder conidKeyBuilder
                        = new ConidKey.Builder(overnightConidExchange);
                final ConidKey conidKey =
                        conidKeyBuilder.copyFrom(currentContract.contractDetails()).
                                conidExchange(overnightConidExchange).
                                exchange("OVERNIGHT").listingExchange("OVERNIGHT").build();
                restartIntent.putExtra("cylerel.contractdetails.data", new ContractDetailsData(conidKey));
                restartIntent.putExtra("cylerel.contractdetails.data.previous", currentContract);
            }
        } else {
            // When the requested state already matches the contract, nothing is rewritten and
            // there is no restart.
            return;
        }

        restartActivityWithRestartIntent();
    }

    /**
     * Runnable identified by its name; runnables with equal names are equal.
     */
    public abstract static class NamedRunnable implements Runnable {
        /**
         * Name used for equality and toString; m_exit is "exit" and m_fullSearch is "full_search".
         */
        public final String m_name;

        public NamedRunnable(String name) {
            m_name = name;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof NamedRunnable)) {
                return false;
            }
            // Any two NamedRunnable objects whose names StringUtils.stringsEqual matches count as
            // equal, whatever their class.
            return StringUtils.stringsEqual(((NamedRunnable) other).m_name, m_name);
        }

        @Override
        public String toString() {
            return m_name;
        }
    }
}
