/*
 * Drives an order-entry screen by keeping its order data, order rules, snapshot status and account
 * funds subscriptions, and pushes results into an OrderEntryFragment. subscribeAll subscribes
 * order data and then calls subscribeOrderRules, either directly or by starting the decision-maker
 * task, whose ReloadRunnable calls it later. subscribeOrderRules requests rules, sets up status
 * listeners, checks the selected account and registers the funds listener. Rules replies arrive in
 * onRulesApplied, which builds a preview view with a resolved default account. Funds values,
 * funds-on-hold text and check messages are kept in fields so that runWithState can put them back
 * on the view after a resume. performUnsubscribe undoes these steps, and resubscribe runs both in
 * turn.
 */
package cylerel.shared.activity.orders;

import account.Account;
import account.AccountInfo;
import account.AccountTask;
import account.AllocationDataHolder;

import android.app.Activity;
import android.widget.Toast;

import app.broker.AppServices;

import app.contract.SecType;

import control.AccountUtils;
import control.Control;
import control.ControlFlags;
import control.OrderEntryTelemetryManager;
import control.Record;
import control.RecordListener;

import features.DisclaimerResult;
import features.FeatureFlags;

import fields.FieldSet;

import cylerel.activity.base.BaseFragment;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.TradeAccountManager;
import cylerel.shared.app.UiDispatcher;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.util.BaseUIUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import orders.AccountRelatedDataSubscriber;
import orders.AccountRelatedDataManager;
import orders.BuyingPowerCallback;
import orders.BuyingPowerData;
import orders.OrderActionCallback;
import orders.OrderCallback;
import orders.OrderQueryRequest;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatuses;
import orders.OrderTypeToken;
import orders.OrderView;

import org.json.JSONException;
import org.json.JSONObject;

import preview.PreviewHelper;

import res.StringIds;

import subscription.StatusSubscription;

import util.StringUtils;

import utils.BackPressResult;
import utils.FeaturesHelper;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

public class OrderSubscription extends OrderPreviewHost {
    public final OrderBaseActivity presenterHost;
    public final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * True while a one-shot snapshot refresh timer is scheduled. scheduleSnapshotRefresh sets it
     * with compareAndSet, and either the timer task or onActivityPaused clears it.
     */
    public final AtomicBoolean snapshotPending = new AtomicBoolean(false);
    /**
     * Attached to the record when price caps are not supported, and passed to Record.unsubscribe
     * in performUnsubscribe. onActivityPaused and runWithState call setView on it with no null
     * check, so it must be set before either of them runs.
     */
    public StatusSubscription primaryStatus;
    public PriceCapPreset priceCapPreset;
    public StatefulSubscriptionActivity.ProgressState accountSubscriptionTask;
    /**
     * Created only if decision makers were enabled when this object was built. Otherwise it stays
     * null and subscribeAll goes straight to subscribeOrderRules.
     */
    public StatefulSubscriptionActivity.ProgressState previewSubscription;

    /**
     * Progress shown while showMidPriceHelp fetches the price cap preset. Its progressDone flag
     * makes a reply that arrives late be ignored.
     */
    public StatefulSubscriptionActivity.ProgressFlagState progressFlag;
    public SubscriptionListener statusListener = new SubscriptionListener();

    public String originId;
    /**
     * True only for the span of resubscribe. While it is set, updateSubscriptions does not
     * subscribe the snapshot and performUnsubscribe does not unsubscribe it.
     */
    public boolean resubscribing;
    /**
     * Together with pendingOrderFlag and pendingRefreshFlag, this sets the keep argument of
     * Record.unsubscribe in performUnsubscribe. That method clears this flag and
     * pendingRefreshFlag, but not pendingOrderFlag.
     */
    public boolean restartPending;
    public StatusSubscription secondaryStatus;
    /**
     * The last error text for the selected account, restored to the view by runWithState. The
     * check callback's onFailure clears it.
     */
    public String primaryMessage = null;
    public String secondaryMessage = null;
    public boolean pendingRefreshFlag;
    public boolean pendingOrderFlag;
    public OrderEntryFragment view;
    public PreviewHelper.Task previewTask;
    public DisclaimerResult currentStatus;
    /**
     * When non-null, this id is sent with account checks in place of the record's conidEx.
     */
    public final String accountOverride;
    public final OrderTypeToken orderTypeToken;
    /**
     * An account id found in this list makes resolveDefaultAccount ignore the rules account, just
     * as cost report or OCA do.
     */
    public static final List ROLL_FEATURES = Arrays.asList("MobileOptionRoll");
    public Account defaultAccount;
    /**
     * Allows at most one registration of accountListener. addAccountListener does nothing while
     * this is true, and unsubscribeAccount removes the listener only while it is true.
     */
    public boolean accountListenerAdded = false;
    public AccountTask accountLoader;
    public Timer snapshotTimer;

    public BuyingPowerCallback buyingPowerCallback = new BuyingPowerCallback() {

        @Override
        public void onData(BuyingPowerData data) {

            // only data of the currently selected account is applied
            if (data.accountId() != null) {
                // Data that names another account, or that arrives before any account is selected,
                // is dropped. Data with no account id is applied.
                if (defaultAccount == null || !StringUtils.textEquals(defaultAccount.accountCode(), data.accountId())) {
                    return;
                }
            }

            String buyingPowerValue = null;
            String availableFundsValue = null;
            String fundsOnHoldValue = null;

            Map fieldsData = data.values();

            if (fieldsData != null) {
                buyingPowerValue = (String) fieldsData.get("BuyingPower");
                availableFundsValue = (String) fieldsData.get("AvailableFunds");
                fundsOnHoldValue = (String) fieldsData.get("DepositOnCreditHold");
            }

            // Each value overwrites the summary only when it is present and non-empty, so a
            // partial update keeps earlier values. For example, an update that carries only
            // AvailableFunds leaves BuyingPower unchanged.
            Boolean fundsWarning = data.fundsWarning();
            if (fundsWarning != null) {
                buyingPowerState.setFundsWarning(fundsWarning);
            }

            if (StringUtils.isNotEmpty(buyingPowerValue)) {
                buyingPowerState.setBuyingPower(buyingPowerValue);
            }
            if (StringUtils.isNotEmpty(availableFundsValue)) {
                buyingPowerState.setAvailableFunds(availableFundsValue);
            }

            AccountInfo a = data.accountInfo();

            if (a != null) {
                accountInfo = a;
            }

            if (StringUtils.isNotEmpty(fundsOnHoldValue)) {
                fundsOnHoldText = fundsOnHoldValue;
            }


            String cashCurrency = data.currency();

            if (StringUtils.isNotEmpty(cashCurrency)) {
                buyingPowerState.setCurrency(cashCurrency);
            }

            Boolean accountFlag = data.accountFlag();

            if (accountFlag != null) {
                buyingPowerState.setAccountFlag(accountFlag);
            }

            // view is read when the callback runs, so after setOrderEntryView the data goes to the
            // new fragment.
            view.setFundsOnHold(fundsOnHoldText, accountInfo);
            view.setBuyingPowerAvailableFunds(buyingPowerState);
        }

        @Override
        public void onFailure(String error) {
            buyingPowerState.setBuyingPower("");
            buyingPowerState.setAvailableFunds("");
            buyingPowerState.setFundsWarning(false);
            buyingPowerState.setAccountFlag(null);
            buyingPowerState.setCurrency(null);

            fundsOnHoldText = "";
            accountInfo = null;

            view.setBuyingPowerAvailableFunds(buyingPowerState);
            view.setFundsOnHold(fundsOnHoldText, accountInfo);
        }
    };

    /**
     * Subscribes to the three field names that onData reads. It is declared after
     * buyingPowerCallback, so that field is already assigned when this initializer runs; swapping
     * the two declarations would pass null.
     */
    public final AccountRelatedDataSubscriber accountListener = new AccountRelatedDataSubscriber(
            new HashSet<>(Arrays.asList("BuyingPower", "AvailableFunds", "DepositOnCreditHold")),
            null,
            buyingPowerCallback);

    public final BuyingPowerSummary buyingPowerState = new BuyingPowerSummary(false);
    public String fundsOnHoldText = "";
    public AccountInfo accountInfo = null;

    /**
     * Creates the per-screen tasks as inner instances of the presenter's host activity and
     * registers that host with the subscription manager. No market or order subscription is made
     * here.
     */
    public OrderSubscription(final OrderEntryController presenter, OrderEntryFragment view_) {
        super(presenter);

        presenterHost = presenter.getHost();

        view = view_;

        accountSubscriptionTask = presenterHost.new CancelableState();
        previewTask = new PreviewHelper.Task(presenterHost);
        originId = presenter.getOriginId();

        if (Control.instance().session().decisionMakersEnabled()) {
            previewSubscription = new InnerSubscriptionTask(this, presenterHost);
        }

        progressFlag = presenterHost.new ProgressFlagState();

        accountOverride = presenter.getAccountOverride();
        orderTypeToken = presenter.getOrderTypeToken();

        AppServices.getSubscriptionManager().register(presenterHost);

    }

    /**
     * Looks the record up again by conidEx in the order manager, so snapshot time and age come
     * from the manager's copy rather than from getRecord.
     */
    private Record getCurrentRecord() {
        return BaseOrderSubscriptionLogic.orderManager().getRecordForCode(getRecord().conidEx().getConidEx());
    }

    /**
     * Returns true only when the manager's record is older than the snapshot interval. In that
     * case it first subscribes a snapshot and marks the listener, so the first update also
     * refreshes the snapshot button.
     */
    public boolean subscribeOrderStatus() {
        String conId = getRecord().conidEx().getConidEx();
        Record latestRec = getCurrentRecord();
        if (isRecordStale(latestRec)) {
            statusListener.markPendingRefresh();
            Control.instance().subscribeSnapshot(conId, statusListener, AccountUtils.SNAPSHOT_FIELDS);
            refreshUiLater();
            return true;
        }
        return false;
    }


    /**
     * Detaches primaryStatus from the current record, and sends a record update only when the
     * listener was actually removed.
     */
    public void saveCurrentRecord() {
        Record r = getRecord();

        if (r != null) {
            if (r.removeRecordListener(primaryStatus, true)) {
                Control.instance().sendRecordUpdate(r);
            }
        }
    }

    /**
     * The reverse of saveCurrentRecord: attaches primaryStatus and sends an update only when it
     * was actually added.
     */
    public void updateRecordState() {
        Record r = getRecord();

        if (r != null) {
            if (r.addRecordListener(primaryStatus, true)) {
                Control.instance().sendRecordUpdate(r);
            }
        }
    }

    @Override
    public void onSubscriptionStart() {
        setOrderView(getRulesSubscriptionValue().createOrderData(getRulesResponse()));
    }

    @Override
    public void onSubscriptionUpdate(Long pOrderStatusId, Long pParentId, boolean resubscribe) {

        Long orderId = pOrderStatusId;

        // The parent id is used only when no order id is known yet and the parent differs from the
        // status id. For example, status 12 with parent 10 subscribes rules for 10, while status
        // 12 with parent 12 or null keeps 12.
        if (getOrderIdValue() == null && pParentId != null) {
            if (!StringUtils.areEqual(pParentId, pOrderStatusId)) {
                String msg = "Status Subscription is starting with Parent ID=" + pParentId + " instead of Order ID=" +
                        orderId;

                LogUtils.info(msg, true);
                orderId = pParentId;
            }
        }

        initRulesSubscription(orderId, resubscribe);
    }

    /**
     * Posts the snapshot button update to the UI thread, and skips it when no view is attached.
     */
    public final void refreshUiLater() {
        if ((view != null)) {
            OrderSubscription currentActivityPresenter = this;
            BaseUIUtil.runOnUiThread(currentActivityPresenter::updateSnapshotButtonNow);
        }
    }

    public final void updateSnapshotButtonNow() {
        view.updateSnapshotButton();
    }

    @Override
    public void onRulesApplied(OrderRulesResponse response) {
        OrderView v = getOrderView();
        // An OrderViewAdapter only has its price cap refreshed. Any other view goes through full
        // rule processing and is replaced by a new PreviewOrderView.
        if (v instanceof OrderView.OrderViewAdapter) {
            ((OrderView.OrderViewAdapter) v).processPriceCap(response);
        }
        else {
            processOrderRules();
        }

    }

    @Override
    public void onRulesFailed() {
        // Re-checks the buttons on the activity, and only while the host still has one.
        Runnable refreshUiOnFailedRules = new Runnable() {
            @Override
            public void run() {
                final Activity activity = presenterHost.activity();
                if (activity != null) {
                    view.checkButtons();
                }
            }
        };

        presenterHost.runOnActivity(refreshUiOnFailedRules);
    }

    /**
     * Picks the account the preview starts with from three inputs: the manager's default, the
     * account TradeAccountManager resolves for the rules, and the 209 allocation range. It then
     * shows any needed dialog before installing the new preview view.
     */
    public final void processOrderRules() {
        Account defaultAccount_ = BaseOrderSubscriptionLogic.orderManager().defaultAccount();

        OrderRulesResponse rulesRef = getRulesResponse();
        // Null when there is no manager instance or when it resolves no snapshot or account.
        final Account defaultAccount_r = (Account) TradeAccountManager.getInstance()
                .map((Function<TradeAccountManager, TradeAccountManager.AccountSnapshot>) manager -> resolveRuleAccount(rulesRef, manager))
                .map((Function<TradeAccountManager.AccountSnapshot, Account>) TradeAccountManager.AccountSnapshot::getAccountValue)
                .orElse(null);

        List alloc_209 = allocationsFor(rulesRef);

        Account defaultAccount_f = resolveDefaultAccount(alloc_209, defaultAccount_, defaultAccount_r,
                isCostReportEnabled(), isOcaEnabled(), getAccountId());

        // This only logs when the chosen account differs from the manager's default; it does not
        // affect the choice.
        if (!StringUtils.areEqual(defaultAccount_, defaultAccount_f)) {
            LogUtils.info(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s",
                    defaultAccount_, alloc_209, defaultAccount_f), true);
        }

        showDialogIfNeeded();

        setOrderView(new OrderView.PreviewOrderView(rulesRef, getLimitPrice(), getDefaultCharValue(), isCostReportEnabled(), defaultAccount_f, originId));
    }

    /**
     * Starts from the given default or, when that is null, from the fallback. With cost report,
     * OCA or a roll account id, the rules account is ignored and the default is kept only if alloc
     * contains it. Otherwise a non-null rules account wins even when alloc does not contain it.
     * For example, with default A, rules account B and alloc [A], a plain order gets B and an OCA
     * order gets A; with alloc [] the OCA order gets the fallback.
     */
    public static Account resolveDefaultAccount(List alloc, final Account defaultAccount_, final Account defaultAccount_r, boolean costReportEnabled, boolean ocaEnabled, String accountId) {
        Account defaultAccount_s = defaultAccount_ != null ? defaultAccount_ : getFallbackAccount(alloc);
        boolean isRoll = StringUtils.isNotEmpty(accountId) && ROLL_FEATURES.contains(accountId);
        // the account taken from the rules is only preferred for plain orders
        return costReportEnabled || ocaEnabled || isRoll ?
                (alloc.contains(defaultAccount_s) ? defaultAccount_s : getFallbackAccount(alloc)) :
                (defaultAccount_r != null ? defaultAccount_r : alloc.contains(defaultAccount_s) ? defaultAccount_s : getFallbackAccount(alloc));
    }

    /**
     * Returns the saved default account only when settings exist, the id resolves and the list
     * contains the account. Otherwise it returns Account.NONE, never null.
     */
    public static Account getFallbackAccount(List allocationRanges209) {
        AppSettings appSettings = UserPersistentStorage.getInstance();

        if (appSettings != null) {
            Account a = AllocationDataHolder.findAccount(appSettings.getDefaultAccountId());

            if (a != null && allocationRanges209.contains(a)) {
                return a;
            }
        }

        return Account.NONE;
    }

    public static TradeAccountManager.AccountSnapshot resolveRuleAccount(OrderRulesResponse response, TradeAccountManager manager) {
        return manager.resolveAccount(BackPressResult.of(response));
    }

    /**
     * A null response passes null allocations to accountsInRange instead of failing here.
     */
    public static List getAllocations209(OrderRulesResponse response) {
        return AllocationDataHolder.accountsInRange(209L,
                response != null ? response.allocations() : null);
    }

    public static List getAllocations2(OrderRulesResponse response) {
        return AllocationDataHolder.accountsInRange(2L,
                response != null ? response.allocations() : null);
    }

    /**
     * The 209 range is the one that processOrderRules uses to pick the preview's account.
     */
    public List allocationsFor(OrderRulesResponse r) {
        return getAllocations209(r);
    }

    public String getBuyingPowerText() {
        return buyingPowerState.getBuyingPower();
    }


    public void resetSliders() {
        view.resetSliders();
    }

    public StatusSubscription getSecondaryStatus() {
        return secondaryStatus;
    }

    public void setSecondaryStatus(StatusSubscription status) {
        this.secondaryStatus = status;
    }

    public StatusSubscription getPrimaryStatus() {
        return primaryStatus;
    }

    public void setPrimaryStatus(StatusSubscription s) {
        primaryStatus = s;
    }

    public void updateBuyingPower() {
        view.setBuyingPowerAvailableFunds(buyingPowerState);
    }

    /**
     * Every change also posts a button re-check, so the buttons follow the refreshing state.
     */
    public void setRefreshing(boolean value) {
        refreshing.set(value);
        refreshButtonsLater();
    }

    public boolean isRefreshing() {
        return refreshing.get();
    }

    public void refreshButtonsLater() {
        OrderSubscription currentActivityPresenter = this;
        BaseUIUtil.runOnUiThread(currentActivityPresenter::checkButtonsNow);
    }

    public final void checkButtonsNow() {
        view.checkButtons();
    }

    public void clearFailedOrderState() {
        view.clearFailedOrderState();
    }

    /**
     * Resubscribe.
     */
    public void resubscribe() {
        resubscribing = true;

        resetRequests();

        subscribeAll();

        resubscribing = false;
    }

    public void subscribeAll() {
        Control.instance().subscribeOrderData(getRecord().conid());
        if (Control.instance().session().decisionMakersEnabled()) {
            // This is null when decision makers were off at construction, even if they are on now;
            // rules are then subscribed directly.
            StatefulSubscriptionActivity.ProgressState state = previewSubscription;
            if (state != null) {
                // the task subscribes to the order rules once it completes
                state.start();
                return;
            }
        }
        subscribeOrderRules();
    }

    public void requestOrderSubscriptionFromView() {
        this.requestAccountCheck(view.getSelectedAccount());
    }

    public void setRestartPending(boolean b) {
        restartPending = b;
    }

    public void setPendingRefreshFlag(boolean b) {
        pendingRefreshFlag = b;
    }

    public void recordTelemetry(SecType type, boolean advancedOrder, boolean hasRisk) {
        OrderEntryTelemetryManager.instance.recordOrderEntry(type, advancedOrder, hasRisk, getDefaultCharValue());
    }

    public void updateTelemetryState(boolean value) {
        OrderEntryTelemetryManager.instance.setState(value);
    }

    public boolean hasPriceCapSupport() {
        return AccountUtils.supportsPriceCap(getRecord().secType());
    }

    public void savePriceCap(PriceCapValues priceCap) {
        // If building the JSON fails, the error is logged and a short toast shown, and nothing is
        // sent.
        try {
            PriceCapSavePresetRequest request = new PriceCapSavePresetRequest(priceCap, getRecord().contractInfo().contractId(), getDefaultCharValue());
            Control.instance().sendRequest(request, new PriceCapSavePresetCallback());
        }
        catch (JSONException e) {
            LogUtils.error("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppServices.getPlatformStore().getContext(), StringIds.request_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void resetRequests() {

        BaseUIUtil.runOnUiThread(this::performUnsubscribe);
    }

    public boolean isPriceCapEnabled() {
        return hasPriceCapSupport();
    }

    /**
     * Sends the price cap fields under FLDS as context for a rules request. The save flag selects
     * the rules type that also stores the preset.
     */
    public void requestPriceCapChange(PriceCapValues priceCap, boolean isSaveRequested) {
        try {
            JSONObject contextParams = new JSONObject();
            contextParams.put("FLDS", PriceCapSavePresetRequest.toJson(priceCap));

            OrderRulesType requestType = isSaveRequested ? OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE;
            requestRulesWithParams(getRecord(), getDefaultCharValue(), requestType, contextParams, null);
        }
        catch (JSONException e) {
            LogUtils.error("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppServices.getPlatformStore().getContext(), StringIds.request_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void setPendingOrderFlag(boolean b) {
        pendingOrderFlag = b;
    }

    public void flushPending() {
        accountSubscriptionTask.start();
    }

    /**
     * Updates both the base view and this class's view field. Callbacks read the field when they
     * run, so they reach the new fragment.
     */
    public void setOrderEntryView(OrderEntryFragment view_) {
        setView2(view_);
        view = view_;
    }

    /**
     * Detaches primaryStatus and then subscribes a snapshot only if the record is stale.
     */
    public void restartOrderStatus() {
        saveCurrentRecord();
        subscribeOrderStatus();
    }

    /**
     * Schedules one refresh of the snapshot button for when the next snapshot is due, plus a two
     * second grace. With a current snapshot the delay is lastTime + interval - now + 2000: a
     * snapshot at 100000 ms, an interval of 30000 and now at 120000 give 12000 ms. An outdated or
     * missing snapshot time waits a full interval plus the grace. An unparsable time counts as 0,
     * which makes the delay negative, so nothing is scheduled.
     */
    public void scheduleSnapshotRefresh() {
        if (snapshotPending.get()) {
            // a pending refresh is scheduled
            return;
        }

        long refreshDelay;
        long timerGracePeriod = 1000 * 2;   // 2 seconds

        Record record = getCurrentRecord();
        String snapshotTime = record.snapshotTime();

        if (snapshotTime != null && !record.snapshotOutdated().get()) {
            long lastTime = 0;
            try {
                lastTime = Long.parseLong(snapshotTime);
            }
            catch (NumberFormatException nfe) {
                LogUtils.warning("Cannot parse snapshot time: " + snapshotTime);
            }
            long now = System.currentTimeMillis();
            long nextTime = lastTime + Control.instance().snapshotInterval();
            refreshDelay = nextTime - now;
        }
        else {
            refreshDelay = Control.instance().snapshotInterval();
        }

        // a timer grace period
        refreshDelay += timerGracePeriod;

        // A snapshot that fell due more than the grace period ago schedules nothing and leaves
        // snapshotPending false.
        if (refreshDelay > 0) {
            // compareAndSet lets only one caller schedule, even if two pass the early check at the
            // same time.
            if (snapshotPending.compareAndSet(false, true)) {
                // schedule a one-time snapshot refresh
                if (snapshotTimer != null) {
                    // cancel the previously scheduled request, if any
                    snapshotTimer.cancel();
                }


                // Each schedule creates a new Timer whose own thread runs the task. refreshUiLater
                // then moves the view work to the UI thread.
                snapshotTimer = new Timer();
                snapshotTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Cleared before the refresh so that a record update during it can
                        // schedule the next refresh.
                        snapshotPending.set(false);

                        refreshUiLater();
                    }
                }, refreshDelay);
            }
        }
    }

    public void onLimitTouched(OrderEntryTelemetryManager.TouchedBy by) {
        OrderEntryTelemetryManager.instance.inputTouched(OrderEntryTelemetryManager.InputId.Limit, by);
    }

    public void onSizeTouched(OrderEntryTelemetryManager.TouchedBy by) {
        OrderEntryTelemetryManager.instance.inputTouched(OrderEntryTelemetryManager.InputId.Size, by);
    }

    public BuyingPowerSummary getBuyingPowerStateField() {
        return this.buyingPowerState;
    }

    /**
     * Clears the messages and re-checks the account on every call. Only when order edit account
     * data is on and the account really changed does it move the funds listener and blank the
     * funds display.
     */
    public void setDefaultAccount(Account newAccount) {
        Account oldAccount = defaultAccount;

        view.setErrorMessage("");
        view.setWarningMessage("");

        requestAccountCheck(newAccount);

        if (PersistentConfig.instance.isOrderEditAccountData() && !StringUtils.areEqual(newAccount, oldAccount)) {
            // Must run while defaultAccount still holds the old account, because the listener is
            // removed under the old account's key.
            unsubscribeAccount(oldAccount);

            buyingPowerState.setBuyingPower("");
            buyingPowerState.setAvailableFunds("");
            buyingPowerState.setFundsWarning(false);
            buyingPowerState.setAccountFlag(null);
            buyingPowerState.setCurrency(null);
            view.setBuyingPowerAvailableFunds(buyingPowerState);
            fundsOnHoldText = "";
            accountInfo = null;
            view.setFundsOnHold(fundsOnHoldText, accountInfo);

            // Set before addAccountListener so that onData's account filter already matches the
            // new account.
            defaultAccount = newAccount;
            addAccountListener(newAccount);
        }
    }

    public final void requestAccountCheck(Account newAccount) {
        final Control ctrl = Control.instance();

        final String conId = accountOverride != null ? accountOverride : getRecord().conidEx().getConidEx();

        final OrderActionCallback callback = new OrderActionCallback() {
            @Override
            public void onFailure(String error) {
                view.setErrorMessage(null);
                view.setWarningMessage(null);

                primaryMessage = null;
                secondaryMessage = null;
            }

            @Override
            public void onMessages(String errorMessage, String warningMessage, String selectedAccount) {
                // Compared with the account selected when the reply arrives, not the one that was
                // checked, so replies for an earlier selection are ignored.
                String expAccountId = defaultAccount != null ? defaultAccount.accountCode() : null;

                // check and display messages only for accounts currently selected.
                if (selectedAccount != null) {
                    if (!StringUtils.textEquals(expAccountId, selectedAccount)) {
                        return;
                    }
                }

                // An empty message leaves the earlier view text and stored message as they were.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    view.setErrorMessage(errorMessage);

                    primaryMessage = errorMessage;
                }

                if (StringUtils.isNotEmpty(warningMessage)) {
                    view.setWarningMessage(warningMessage);

                    secondaryMessage = warningMessage;
                }

            }
        };

        ctrl.checkOrderAccount(conId, newAccount, callback);
    }

    public void onAccountsChanged() {
        view.onAccountsListChanged();
    }

    public PriceCapPreset getPriceCap() {
        return priceCapPreset;
    }

    public final void resumeParent(cylerel.activity.base.ActivityFeatures fragment) {
        super.onParentResumed(fragment);
    }

    @Override
    public void onParentResumed(final cylerel.activity.base.ActivityFeatures fragment) {
        // The base resume runs inside runWithState, after status views and funds are reattached
        // and before stored messages are applied again.
        runWithState(() -> resumeParent(fragment));
    }

    public final void cancelAccountLoader() {
        AccountTask task = accountLoader;
        if (task != null) {
            task.cancel();
            accountLoader = null;
        }

    }

    /**
     * Requests rules only when none are held yet, either at once or, when the session must wait
     * for accounts, through an AccountTask. The remaining steps run either way: status
     * subscriptions, dropping rules for a view without an active order, the account check and
     * funds listener for the view's selected account, the fractions ad, the HSBC disclaimer and
     * host registration.
     */
    public final void subscribeOrderRules() {
        OrderRulesResponse rules = getRulesResponse();
        if (rules == null) {
            if (!BaseOrderSubscriptionLogic.orderManager().session().waitForAccounts()) {
                requestRules(getRecord(), getDefaultCharValue(), getInitialOrderRulesType());
            }
            else {
                // Any earlier loader is cancelled first, so only the newest one waits for
                // accounts.
                cancelAccountLoader();


                accountLoader = new AccountTask("OrderSubscriptionLogic-OrdRules") {

                    public final AtomicBoolean started = new AtomicBoolean();

                    @Override
                    public void onAccountsReady() {
                        // the rules are requested only once
                        if (!started.getAndSet(true)) {
                            OrderSubscription.this.requestRules(OrderSubscription.this.getRecord(),
                                    OrderSubscription.this.getDefaultCharValue(),
                                    OrderSubscription.this.getInitialOrderRulesType());
                        }
                    }

                };

                accountLoader.start();
            }
        }
        updateSubscriptions();

        // The rules subscription is dropped unless the view holds an order whose status is active.
        if (getRulesSubscriptionValue() != null && (!getOrderView().hasOrder() || !OrderStatuses.isActive((String) getOrderView().status()))) {
            getRulesSubscriptionValue().unsubscribe();
        }


        // addAccountListener does nothing if a listener is already registered, so a different
        // selection here does not move the funds listener.
        defaultAccount = view.getSelectedAccount();
        requestAccountCheck(defaultAccount);
        addAccountListener(defaultAccount);

        FeaturesHelper.instance().whenReady(new FeaturesHelper.FeatureCallback() {
            @Override
            public void onReady() {
                view.updateFractionsAd();
            }
        });


        showHsbcDisclaimer();

        AppServices.getSubscriptionManager().register(presenterHost);

        LogUtils.info("OrderSubscription  subscribed", true);
    }

    /**
     * Always detaches primaryStatus first. With price cap support it then subscribes the snapshot,
     * unless resubscribing; otherwise it reattaches primaryStatus.
     */
    public void updateSubscriptions() {
        saveCurrentRecord();

        if (isPriceCapEnabled()) {
            if (!resubscribing) {
                subscribeOrderStatus();
            }
        }
        else {
            updateRecordState();
        }
    }


    public void unsubscribeDefaultAccount() {
        unsubscribeAccount(defaultAccount);
    }

    public void addAccountListener(Account newAccount) {
        // Account.NONE is never registered; a null account passes this check and registers with a
        // null key.
        if (!accountListenerAdded && !Account.NONE.equals(newAccount)) {
            Record record = getRecord();
            String conId = record != null ? record.conidEx().getConidEx() : null;

            String accountId = newAccount != null ? newAccount.accountKey() : null;
            AccountRelatedDataManager.INSTANCE.addListener(accountId, conId, accountListener);
            accountListenerAdded = true;
        }
    }

    public void unsubscribeAccount(Account oldAccount) {
        if (accountListenerAdded) {
            String accountId = oldAccount != null ? oldAccount.accountKey() : null;
            AccountRelatedDataManager.INSTANCE.removeListener(accountId, accountListener);
            accountListenerAdded = false;
        }
    }

    public void refreshFundsOnHold() {
        view.setFundsOnHold(fundsOnHoldText, accountInfo);
    }

    /**
     * Returns INITIAL_LIMIT only for a limit order token with a non-empty limit price. A market
     * token with a price, for example, still gets INITIAL.
     */
    public final OrderRulesType getInitialOrderRulesType() {
        if (!LogUtils.isNullOrEmpty(getLimitPrice())) {
            if (OrderTypeToken.LIMIT.equals(orderTypeToken)) {
                return OrderRulesType.INITIAL_LIMIT;
            }
        }
        return OrderRulesType.INITIAL;
    }

    /**
     * Reverses what subscribeAll and subscribeOrderRules set up: status listener, funds listener,
     * rules subscription, account loader, snapshot and order data.
     */
    public final void performUnsubscribe() {
        view.collapseOrderPreview();

        // The second argument is true when both a restart and a pending order are flagged, or when
        // a refresh is pending.
        getRecord().unsubscribe(this.primaryStatus, ((this.restartPending && this.pendingOrderFlag) || this.pendingRefreshFlag), true);

        unsubscribeDefaultAccount();

        restartPending = false;
        pendingRefreshFlag = false;

        if (this.getRulesSubscriptionValue() != null) {
            this.getRulesSubscriptionValue().unsubscribe();
        }

        cancelAccountLoader();

        if (isPriceCapEnabled() && !resubscribing) {
            Control.instance().unsubscribeSnapshot(getRecord().conid());
        }

        Control.instance().checkOrderAccount(null, view.getSelectedAccount(), null);
        Control.instance().unsubscribeOrderData(getRecord().conid());

        LogUtils.info("OrderSubscription  unsubscribed", true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.primaryStatus.setView(null);
        StatusSubscription status = this.secondaryStatus;

        if (status != null) {
            status.setView(null);
        }

        Timer timer = snapshotTimer;
        if (timer != null) {
            timer.cancel();
        }
        snapshotPending.set(false);

        super.onActivityPaused(activity);
    }

    /**
     * With price caps, the secondary status shows the manager's current record in the price cap
     * view, so secondaryStatus must be set on that path. Otherwise the primary status shows this
     * record in the quote view.
     */
    public final void runWithState(Runnable activityHandler) {
        if (this.isPriceCapEnabled()) {
            this.secondaryStatus.setView(view.getPriceCapView());
            this.secondaryStatus.onRecordUpdate(getCurrentRecord());
        }
        else {
            this.primaryStatus.setView(view.getQuoteView());
            this.primaryStatus.onRecordUpdate(getRecord());
        }

        view.setBuyingPowerAvailableFunds(buyingPowerState);
        view.setFundsOnHold(fundsOnHoldText, accountInfo);

        activityHandler.run();

        if (primaryMessage != null) {
            view.setErrorMessage(primaryMessage);
        }

        if (secondaryMessage != null) {
            view.setWarningMessage(secondaryMessage);
        }
    }

    public static boolean isRecordStale(Record record) {
        return record.snapshotAge() > BaseOrderSubscriptionLogic.orderManager().snapshotInterval();
    }

    public void flushPreviewQueue() {
        previewTask.start();
    }

    public DisclaimerResult getCurrentStatus() {
        return this.currentStatus;
    }

    public Account getAccountOrDefault() {
        return defaultAccount == null ? BaseOrderSubscriptionLogic.orderManager().defaultAccount() : defaultAccount;
    }

    /**
     * Shows the dialog at once when a preset is cached. Otherwise it shows progress and fetches
     * the preset, then caches it and shows the dialog through the UI dispatcher. A reply that
     * arrives after the progress state is done is ignored.
     */
    public void showMidPriceHelp() {

        if (priceCapPreset != null) {
            view.showMidPriceHelpDialog();
        }
        else {
            try {
                progressFlag.start();

                PriceCapGetPresetRequest request = new PriceCapGetPresetRequest(getRecord().contractInfo().contractId(), getDefaultCharValue());
                Control.instance().sendRequest(request, new PriceCapGetPresetCallback(new ResultCallback() {
                    @Override
                    public void onFailure(String error) {
                        presenterHost.dismissState(progressFlag);
                    }

                    @Override
                    public void onResult(Object value) {
                        applyPreset((PriceCapPreset) value);
                    }

                    public void applyPreset(final PriceCapPreset preset) {

                        if (progressFlag.progressDone) {
                            return;
                        }

                        presenterHost.dismissState(progressFlag);
                        UiDispatcher.instance().post(new Runnable() {
                            @Override
                            public void run() {
                                priceCapPreset = preset;
                                view.showMidPriceHelpDialog();
                            }
                        });
                    }
                }));
            }
            catch (JSONException e) {
                LogUtils.error("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
                Toast.makeText(AppServices.getPlatformStore().getContext(), StringIds.request_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showHsbcDisclaimer() {
        if (ControlFlags.isHsbc()) {
            Activity activity = view.getActivity();
            if (activity != null) {
                FeatureFlags.instance().requestDisclaimer(activity, "hsbc_disclaimer", null, null, null, new ResultCallback() {
                    @Override
                    public void onFailure(String error) {
                        LogUtils.warning("HSBC Order Disclaimer request fail: " + error);
                    }

                    @Override
                    public void onResult(Object value) {
                        dispatchResult((DisclaimerResult) value);
                    }

                    public void dispatchResult(final DisclaimerResult wizardStatus) {

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                applyDisclaimer(wizardStatus);
                            }
                        };

                        // The disclaimer is stored and shown through BaseTwsPlatform.post rather
                        // than inside the callback itself.
                        BaseTwsPlatform.post(runnable);
                    }

                    public final void applyDisclaimer(DisclaimerResult widzardStrajt) {

                        if (LogUtils.isDebugEnabled()) {
                            LogUtils.debug("Received HSBC Disclaimer: " + widzardStrajt.getText());
                        }

                        currentStatus = widzardStrajt;

                        view.showHSBCOrderDisclaimer(widzardStrajt);
                    }
                });
            }
        }
    }

    public OrderCallback getCancelCallback() {
        return this.cancelCallback;
    }

    /**
     * A non-empty result text is shown as a message state; an empty one only dismisses the host
     * state.
     */
    public final OrderCallback cancelCallback = new OrderCallback() {
        @Override
        public void onOrderUpdate(OrderQueryRequest succ) {
            String result = succ.getResult();
            String msg = "requestCancelOrder OK: " + result + ", failureList=" + succ.getFailureList();

            if (LogUtils.isLogEnabled()) {
                LogUtils.logInfo(msg);
            }

            // any abnormal message from the server is shown to the user
            if (StringUtils.isNotEmpty(result)) {
                presenterHost.setMessageState(result);
            }
            else {
                presenterHost.dismissState(null);
            }
        }

        @Override
        public void onError(String error) {
            LogUtils.warning("Order cancel failed: " + error);
            presenterHost.setMessageState(error);
        }

    };

    /**
     * Listener for the snapshot subscription made in subscribeOrderStatus. It forwards each update
     * to the secondary status and drives the snapshot button refreshes.
     */
    public class SubscriptionListener implements RecordListener {
        public boolean pendingRefresh;

        public void markPendingRefresh() {
            pendingRefresh = true;
        }

        @Override
        public FieldSet fields() {
            // Asks for the secondary status's fields, or for none while it is unset.
            return secondaryStatus == null ? FieldSet.EMPTY : secondaryStatus.fields();
        }

        @Override
        public void onRecordUpdate(Record rec) {
            String snapshotTime = rec.snapshotTime();
            if (StringUtils.isNotEmpty(snapshotTime)) {
                // Each update that carries a snapshot time tries to schedule the next button
                // refresh; snapshotPending keeps this to one refresh at a time.
                scheduleSnapshotRefresh();
            }
            // The first update after subscribeOrderStatus also refreshes the button at once.
            if (pendingRefresh) {
                pendingRefresh = false;

                refreshUiLater();
            }

            if (secondaryStatus != null) {
                secondaryStatus.onRecordUpdate(rec);
            }
        }
    }

}
