/*
 * Keeps a cached snapshot of the default trade account and fetches or changes it through server
 * requests sent via Control. Each request gets a processor that collects result callbacks, and
 * while a request is pending, matching new requests join its callback list instead of sending
 * again. On the server reply the processor updates the cached snapshot, clears its pending slot
 * and posts delivery through BaseTwsPlatform.post, sending an error to each callback instead when
 * the request failed. One shared manager lives in INSTANCE_REF, is created on demand only when
 * allowed, and is dropped by reset.
 */
package cylerel.shared.app;

import account.Account;
import account.AccountCallback;
import account.AccountRequestAdapter;
import account.AccountRequests;
import account.AllocationDataHolder;
import control.Control;
import control.ControlFlags;
import fields.AccountFields;
import messages.AccountMessage;
import messages.AccountMessageBody;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import util.LogSink;
import util.StringUtils;
import utils.BackPressResult;
import utils.BaseRequestHolder;
import utils.BaseValueHolder;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;
import utils.TaggedLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class TradeAccountManager {

    /**
     * Holds an account, whether it is the default, and the time it was obtained, stored as the
     * three values of a BaseValueHolder.
     */
    public static class AccountSnapshot extends BaseValueHolder {
        public AccountSnapshot(Account account, Boolean isDefault, Long timestamp) {
            super(account, isDefault, timestamp);
        }

        public Account getAccountValue() {
            return (Account) getFirst();
        }

        public boolean isDefault() {
            return LogUtils.boolOrDefault((Boolean) getSecond(), false);
        }

        /**
         * Every snapshot counts as valid except EMPTY_ACCOUNT, which overrides this;
         * requestAccount fetches from the server when the cached snapshot is not valid.
         */
        public boolean isValid() {
            return true;
        }

        public long getTimestamp() {
            return LogUtils.longOrDefault((Long) getThird(), -1L);
        }
    }

    /**
     * Pairs the key returned when a request was sent with the processor that handles its reply;
     * both getters throw NullPointerException if the stored value is null.
     */
    public static class PendingAccountRequest extends BaseRequestHolder {

        public PendingAccountRequest(String requestKey, TradeAccountManager.AccountResultProcessor processor) {
            super(requestKey, processor);
        }

        public TradeAccountManager.AccountResultProcessor getGetProcessor() {
            return (TradeAccountManager.AccountResultProcessor) Objects.requireNonNull(super.getSecond());
        }

        public String getRequestKey() {
            return (String) Objects.requireNonNull(super.getFirst());
        }
    }

    /**
     * Shared reply handling for get and set requests; as an inner class it updates the enclosing
     * manager's cached account and pending slots.
     */
    abstract public class AccountResultProcessor implements AccountCallback {
        public static void sendError(String msg, ResultCallback callback) {
            callback.onError(msg);
        }

        public static void notifyAll(List<ResultCallback> callbacks, String error) {
            callbacks.forEach(c -> sendError(error, c));
        }

        /**
         * A failure clears the cached account to EMPTY_ACCOUNT and forwards the reason as an error
         * to the waiting callbacks.
         */
        @Override
        final public void onError(String reason) {
            getLogger().err(".BaseAccountGetOrSetProcessor.fail Set default account failed. Reason: " + reason);

            setAccount(EMPTY_ACCOUNT);

            dispatch(getAccount(), BackPressResult.ofNullable(StringUtils.nonNull(reason)));

            finish();
        }

        @Override
        final public void onSuccess(AccountMessage msg) {
            AccountMessageBody body = msg.getBody();

            String id = AccountFields.ALLOCATION_ID.getString(body);
            Boolean isDefault = AccountFields.IS_DEFAULT.getBoolean(body);

            getLogger().log(".BaseAccountGetOrSetProcessor.onOk Server returned default account with allocation id: " + id);

            // The account stays null when the reply has no allocation id or the id is unknown; the
            // snapshot still records the default flag and the current time.
            Account account = null;
            if (StringUtils.isNotEmpty(id)) {
                account = AllocationDataHolder.findAccount(id);
                if(account == null) {
                    getLogger().err(".m_commandProcessor.onOk account for allocation id: " + id + " was not found");
                }
            }

            setAccount(new AccountSnapshot(account, isDefault, System.currentTimeMillis()));

            // Success dispatches an empty result, which deliver treats as having no error.
            dispatch(getAccount(), BackPressResult.empty());

            finish();
        }

        /**
         * Implementations clear their own pending slot, so later requests send anew instead of
         * joining a finished one.
         */
        abstract public void finish();

        abstract public void applyAccount(AccountSnapshot account);

        abstract public List<ResultCallback> getListeners();

        /**
         * An error string goes to every callback's onError; otherwise applyAccount delivers the
         * snapshot. The list is cleared afterwards so that no callback is called twice.
         */
        public final void deliver(BackPressResult result, List<ResultCallback> callbacks, AccountSnapshot account) {
            result.ifPresentOrElse((Consumer<String>) err -> notifyAll(callbacks, err), () -> applyResult(account));
            callbacks.clear();
        }

        public final void applyResult(AccountSnapshot account) {
            applyAccount(account);
        }

        /**
         * The listener list is captured by reference and delivered later on the posted task.
         * Because finish runs right after dispatch, a request made before delivery starts a new
         * processor rather than joining this list.
         */
        public void dispatch(AccountSnapshot account, BackPressResult result) {
            List<ResultCallback> callbacks = getListeners();

            BaseTwsPlatform.post(() -> deliver(result, callbacks, account));
        }
    }

    /**
     * Handles a get request; each callback receives the AccountSnapshot itself.
     */
    public class GetAccountProcessor extends AccountResultProcessor {
        public final List<ResultCallback> listeners = new LinkedList<>();

        public GetAccountProcessor(BackPressResult result) {
            result.ifPresent((Consumer<ResultCallback>) this::addListener);
        }

        @Override
        public void applyAccount(AccountSnapshot account) {
            listeners.forEach(l -> applyTo(account, l));
        }

        @Override
        public void finish() {
            setPendingGet(null);
        }

        @Override
        public List<ResultCallback> getListeners() {
            return listeners;
        }

        public static void applyTo(AccountSnapshot account, ResultCallback callback) {
            callback.onResult(account);
        }

        public void addListener(ResultCallback listener) {
            listeners.add(listener);
        }
    }

    /**
     * Handles a set request; each callback receives the account wrapped with BackPressResult.of
     * rather than the snapshot. proposedAccount is kept so requestSetAccount can detect an
     * identical pending request.
     */
    public class SetAccountProcessor extends AccountResultProcessor {
        public final List<ResultCallback> listeners = new LinkedList<>();
        private Object proposedAccount;

        public SetAccountProcessor(BackPressResult onDone) {
            onDone.ifPresent((Consumer<ResultCallback>) this::addListener);
        }

        @Override
        public List<ResultCallback> getListeners() {
            return listeners;
        }

        @Override
        public void applyAccount(AccountSnapshot account) {
            listeners.forEach(c -> applyTo(account, c));
        }

        @Override
        public void finish() {
            setPendingSet(null);
        }

        private static void applyTo(AccountSnapshot account, ResultCallback callback) {
            callback.onResult(BackPressResult.of(account.getAccountValue()));
        }

        public void addListener(ResultCallback listener) {
            listeners.add(listener);
        }
    }

    /**
     * Holds the shared manager or null; getInstance updates it atomically and reset clears it.
     */
    public final static AtomicReference<TradeAccountManager> INSTANCE_REF = new AtomicReference<>(null);

    public final LogSink logger = new TaggedLogger("DefaultTradeAccountManager");

    /**
     * Snapshot used whenever no account is known: Account.NONE, not default, timestamp -1, and
     * never valid.
     */
    public final static AccountSnapshot EMPTY_ACCOUNT = new AccountSnapshot(Account.NONE, Boolean.FALSE, -1L) {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    /**
     * Cached result of the last reply, or EMPTY_ACCOUNT; every reply replaces it, and invalidate
     * and reset clear it.
     */
    public AccountSnapshot account = EMPTY_ACCOUNT;
    /**
     * Key and processor of the get or set request awaiting a reply, or null; each processor's
     * finish clears its own slot.
     */
    public PendingAccountRequest pendingGet;
    public PendingAccountRequest pendingSet;
    /**
     * Time of the last invalidate, or -1; resolveAccount includes it in the maximum that selects
     * presets.
     */
    public long lastFetchTime = -1L;

    /**
     * A new manager is created only when none exists, default accounts are supported and no auth
     * retry task is set; otherwise the current value, possibly null, is wrapped unchanged.
     */
    public static BackPressResult getInstance() {
        return BackPressResult.of(INSTANCE_REF.updateAndGet(TradeAccountManager::createIfNeeded));
    }

    public static TradeAccountManager createIfNeeded(TradeAccountManager instance) {
        if (instance == null && ControlFlags.isDefaultAccountSupported() && Control.getInstance().authRetryTask == null) {
            instance = new TradeAccountManager();
        }
        return instance;
    }

    /**
     * Each pending request's key goes to sendSymbol, the same call used to cancel a superseded set
     * request. Then the cache is cleared and the shared reference dropped, so the next getInstance
     * may build a new manager.
     */
    public void reset() {
        Control c = Control.getInstance();
        if (pendingGet != null) {
            c.sendSymbol(pendingGet.getRequestKey());
        }
        if (pendingSet != null) {
            c.sendSymbol(pendingSet.getRequestKey());
        }
        account = EMPTY_ACCOUNT;
        lastFetchTime = -1L;

        INSTANCE_REF.set(null);
    }

    private AccountSnapshot getAccount() {
        return account;
    }

    private LogSink getLogger() {
        return logger;
    }

    private void setAccount(AccountSnapshot accountResult) {
        account = accountResult;
    }
    public static boolean matchesRuleId(long ruleId, OrderRulesResponse r) {
        return r.getRuleId() == ruleId;
    }

    /**
     * Takes the largest of the preset rule id, lastFetchTime and the snapshot timestamp, each -1
     * when absent, and uses the presets only if their rule id equals that maximum. With rule id 5
     * and both times -1, id is 5 and the presets' allocation is returned; if lastFetchTime is
     * larger, no rule matches and the cached snapshot is returned. All three at -1 give
     * EMPTY_ACCOUNT.
     */
    public AccountSnapshot resolveAccount(BackPressResult rulePresets) {
        long id = Math.max((Long) rulePresets.map((Function<OrderRulesResponse, Long>) OrderRulesResponse::getRuleId).orElse(-1L), Math.max(lastFetchTime, account.getTimestamp()));

        if (id == -1) {
            return EMPTY_ACCOUNT;
        }

        OrderPresets presets = (OrderPresets) rulePresets.filter((Predicate<OrderRulesResponse>) r -> matchesRuleId(id, r))
                .map((Function<OrderRulesResponse, OrderPresets>) OrderRulesResponse::getPresets)
                .orElse(null);

        AccountSnapshot result;

        if (presets != null) {
            // The presets' different-default flag becomes the snapshot's default flag, and the
            // chosen id becomes its timestamp.
            result = new AccountSnapshot(presets.getAllocation(), presets.isDifferentDefaultAcct(), id);
        } else {
            result = getAccount();
        }

        return result;
    }

    /**
     * Contacts the server only when a refresh is asked for or the cache is invalid; otherwise the
     * cached snapshot is handed to the callback at once, on the caller's thread.
     */
    public void requestAccount(BackPressResult onDone, boolean refresh) {
        if (refresh || !account.isValid()) {
            // A get already in flight gains this callback instead of a second request being sent.
            if (pendingGet != null) {
                onDone.ifPresent((Consumer<ResultCallback>) ((GetAccountProcessor) pendingGet.getGetProcessor())::addListener);
            } else {
                GetAccountProcessor processor = new GetAccountProcessor(onDone);

                String key = Control.getInstance().sendMessage(AccountRequests.getDefaultAccountRequest(), new AccountRequestAdapter(processor));

                // A null key means the message was not sent. The processor then fails at once,
                // which resets the cache to EMPTY_ACCOUNT and posts the error to the callback.
                if (key != null) {
                    this.pendingGet = new PendingAccountRequest(key, processor);
                } else {
                    processor.onError("Can't send get request");
                }
            }
        } else {
            onDone.ifPresent((Consumer<ResultCallback>) this::notifyCurrent);
        }
    }

    public final void notifyCurrent(ResultCallback onResult) {
        onResult.onResult(getAccount());
    }

    /**
     * Set callbacks get the bare account in a BackPressResult, the same shape SetAccountProcessor
     * delivers, while notifyCurrent passes the whole snapshot.
     */
    public final void notifyPendingSet(ResultCallback onResult) {
        onResult.onResult(BackPressResult.of(getAccount().getAccountValue()));
    }

    public final void notifyPendingGet(ResultCallback onResult) {
        onResult.onResult(BackPressResult.ofNullable(getAccount().getAccountValue()));
    }

    /**
     * Forces the next requestAccount to fetch, and records the time, which also raises the value
     * resolveAccount compares against rule ids.
     */
    public void invalidate() {
        account = EMPTY_ACCOUNT;
        lastFetchTime = System.currentTimeMillis();
    }

    private void setPendingSet(PendingAccountRequest pendingSet) {
        this.pendingSet = pendingSet;
    }

    private void setPendingGet(PendingAccountRequest pendingGet) {
        this.pendingGet = pendingGet;
    }

    /**
     * With cached account A, proposing A answers at once with A. If a set for B is pending,
     * proposing B joins it, while proposing C sends sendSymbol for B's key and then a new request
     * for C. Equality uses StringUtils.areEqual on the account objects.
     */
    public void requestSetAccount(BackPressResult proposedAccount, BackPressResult onDone) {
        PendingAccountRequest pending = pendingSet;
        boolean diff = true;

        if (StringUtils.areEqual(account.getAccountValue(), proposedAccount.orElse(null))) {
            // the account is already set and no save is necessary
            diff = false;
            onDone.ifPresent((Consumer<ResultCallback>) this::notifyPendingSet);
        } else if (pending != null) {
            if (StringUtils.areEqual(((SetAccountProcessor) pending.getGetProcessor()).proposedAccount, proposedAccount.orElse(null))) {
                // a matching set request is already pending
                diff = false;
                onDone.ifPresent((Consumer<ResultCallback>) ((SetAccountProcessor) pending.getGetProcessor())::addListener);
            } else {
                // a different set request is pending; cancel it before sending the new one
                Control.getInstance().sendSymbol(pending.getRequestKey());
            }
        }

        if (diff) {
            SetAccountProcessor processor = new SetAccountProcessor(onDone);
            // Recorded before sending, so a later identical proposal can join this request.
            processor.proposedAccount = proposedAccount.orElse(null);
            String key = Control.getInstance().sendMessage(AccountRequests.setDefaultAccountRequest(proposedAccount), new AccountRequestAdapter(processor));

            if (key != null) {
                this.pendingSet = new PendingAccountRequest(key, processor); // the request was successfully sent
            } else {
                // Failure to send clears the cache to EMPTY_ACCOUNT, posts the error to the
                // callback, and finish sets pendingSet to null.
                processor.onError("Can't send set request");
            }
        }
    }
}
