package cylerel.shared.recurringinvestment;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's recurring investments: the screens showing them (order ticket, portfolio, live orders)
 * listen here and are told when they change, e.g. when a login finishes (a new session, maybe
 * another user).
 */
public final class RecurringInvestmentManager {
    private static final RecurringInvestmentManager INSTANCE = new RecurringInvestmentManager();

    private final List<RecurringInvestmentChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static RecurringInvestmentManager getInstance() {
        return INSTANCE;
    }

    public static RecurringInvestmentManager instance() {
        return INSTANCE;
    }

    /** The account-management page of the user's recurring investments. */
    public static ssoserver.AuthHeader pageLink() {
        return new ssoserver.AuthHeader("recurring_investments", "recurring_investments", false, null);
    }

    public void addListener(RecurringInvestmentChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RecurringInvestmentChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The id of the recurring investment a recurring order belongs to: the recurring order id
     * names it (its number); the callback fails when the id is missing or not a number.
     */
    public void requestInvestmentId(Activity activity, String recurringOrderId,
                                    cylerel.activity.selectcontract.ResultCallback callback) {
        Integer id = null;
        try {
            id = recurringOrderId != null ? Integer.valueOf(recurringOrderId.trim()) : null;
        } catch (NumberFormatException e) {
            // not an investment's order
        }
        if (id != null) {
            callback.onSuccess(id);
        } else {
            callback.onError("no recurring investment for order " + recurringOrderId);
        }
    }

    /** Opens the recurring investments page on the investment (id) of the contract (symbol). */
    public static boolean openInvestment(Activity activity, Integer investmentId, String symbol) {
        if (activity == null || investmentId == null) {
            return false;
        }
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("id", String.valueOf(investmentId));
        if (symbol != null) {
            params.put("symbol", symbol);
        }
        return navigation.AccountNavigator.open(activity, pageLink().withParams(params));
    }

    private final List<RecurringInvestment> investments = new CopyOnWriteArrayList<>();

    /**
     * Asks the server for the user's recurring investments (server command "recurring.investments",
     * result {"investments": [{conid, exchange, nextDate (yyyyMMdd), frequency}]}); the listeners are
     * told when they came.
     */
    public void refresh(android.content.Context context) {
        control.Control.getInstance().requestCommandData(new app.contract.CommandData("recurring.investments", new org.json.JSONObject()),
                new app.contract.CommandDataCallback() {
                    @Override
                    public void onResult(org.json.JSONObject result) {
                        org.json.JSONArray list = result.optJSONArray("investments");
                        List<RecurringInvestment> received = new java.util.ArrayList<>();
                        for (int i = 0; list != null && i < list.length(); i++) {
                            org.json.JSONObject item = list.optJSONObject(i);
                            if (item != null) {
                                received.add(new RecurringInvestment(item.optInt("conid"), item.optString("exchange", null),
                                        new RecurringInvestmentPlan(parseDate(item.optString("nextDate", null)), item.optString("frequency", null))));
                            }
                        }
                        investments.clear();
                        investments.addAll(received);
                        for (RecurringInvestmentChangeListener listener : listeners) {
                            listener.onChanged();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        utils.LogUtils.logError("recurring investments request failed: " + error);
                    }
                });
    }

    private static java.util.Date parseDate(String text) {
        try {
            return text != null ? new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).parse(text) : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The user's recurring investment in that contract (as last received), null when none. */
    public RecurringInvestment findByConid(int conid) {
        for (RecurringInvestment investment : investments) {
            if (investment.getConid() == conid) {
                return investment;
            }
        }
        return null;
    }

    /** The user's recurring investments (as last received) in that contract, for the contract's orders list. */
    public List<RecurringInvestment> getRowsForUser(int conid) {
        List<RecurringInvestment> rows = new java.util.ArrayList<>();
        for (RecurringInvestment investment : investments) {
            if (investment.getConid() == conid) {
                rows.add(investment);
            }
        }
        return rows;
    }

    /** An advisor's recurring investments in that contract: the plans received for the advisor's login (all its accounts). */
    public List<RecurringInvestment> getRowsForAdvisor(int conid) {
        return getRowsForUser(conid);
    }

    /** An advisor (master account) sees recurring investments when the selected account can have them. */
    public boolean isAdvisorEnabled() {
        account.Account selected = control.Control.getInstance().getSelectedAccount();
        return selected != null && selected.isMaster() && isAvailableFor(selected);
    }

    /** Recurring investments are offered when the selected account can have them (isAvailableFor). */
    public boolean isEnabled() {
        return isAvailableFor(control.Control.getInstance().getSelectedAccount());
    }

    /** How many recurring investments the user has (as last received). */
    public int planCount() {
        return investments.size();
    }

    /** Recurring investments can be set up in a single account (not an advisor's allocation). */
    public boolean isAvailableFor(account.Account acct) {
        return !account.Account.isEmpty(acct) && !acct.isAllocation();
    }

    /** The user turned the order ticket's recurring investment offer off. */
    public boolean isDismissed() {
        cylerel.shared.persistent.PersistentConfig config = cylerel.shared.persistent.PersistentConfig.instance;
        return config != null && !config.isRecurringInvestmentsOrderAds();
    }

    /** Opens the recurring investments page to set one up for this contract in this account. */
    public static boolean open(Activity activity, int conid, String accountId) {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("conid", String.valueOf(conid));
        if (accountId != null) {
            params.put("account", accountId);
        }
        return navigation.AccountNavigator.open(activity, pageLink().withParams(params));
    }

    /** The login finished: what the screens show of the user's recurring investments is refreshed. */
    public void onLoginFinished(Activity activity) {
        investments.clear();
        for (RecurringInvestmentChangeListener listener : listeners) {
            listener.onChanged();
        }
        refresh(activity);
    }
}
