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

    /** The login finished: what the screens show of the user's recurring investments is refreshed. */
    public void onLoginFinished(Activity activity) {
        for (RecurringInvestmentChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
}
