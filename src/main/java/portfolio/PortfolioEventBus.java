package portfolio;

import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;
import account.AccountListener;
import control.Control;

/**
 * Spreads the selected account's portfolio summary updates to the screens that listen (the
 * portfolio container's order count, the recurring investments): it subscribes to the portfolio
 * summary once market values are needed after login, subscribes again when the connection comes
 * back or another account is selected, and forgets everything on logout (reset).
 */
public final class PortfolioEventBus implements PortfolioCallback {
    private static final PortfolioEventBus s_instance = new PortfolioEventBus();

    private final CopyOnWriteArrayList<PortfolioListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_subscribed;
    private volatile PortfolioUpdates.Update m_last;

    private PortfolioEventBus() {
    }

    public static PortfolioEventBus getInstance() {
        return s_instance;
    }

    public static PortfolioEventBus instance() {
        return s_instance;
    }

    /** Adds the listener; it hears the last update at once when there is one. */
    public void addListener(PortfolioListener listener) {
        if (listener != null && m_listeners.addIfAbsent(listener)) {
            PortfolioUpdates.Update last = m_last;
            if (last != null) {
                listener.onUpdate(last);
            }
        }
    }

    public void removeListener(PortfolioListener listener) {
        m_listeners.remove(listener);
    }

    /** Starts the portfolio summary subscription (after login, when market values are needed). */
    public void subscribeMarketValues() {
        m_subscribed = true;
        Control.getInstance().registerAccountListener(m_accountListener);
        Control.getInstance().requestPortfolio(this, false);
    }

    /** Another account selected: its summary is asked (the request names the selected account). */
    private final AccountListener m_accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            if (m_subscribed) {
                Control.getInstance().requestPortfolio(PortfolioEventBus.this, false);
            }
        }
    };

    /** A new connection has no subscription: subscribe again if one was wanted. */
    public void onConnectionChanged() {
        if (m_subscribed && Control.getInstance().isConnected()) {
            Control.getInstance().requestPortfolio(this, false);
        }
    }

    /** Logout: no more updates are wanted, and the listeners drop what they showed. */
    public void reset() {
        m_subscribed = false;
        m_last = null;
        for (PortfolioListener listener : m_listeners) {
            listener.onAccountChanged(null);
        }
    }

    @Override
    public void onPortfolioUpdate(PortfolioUpdates.Update update) {
        if (!m_subscribed || update == null) {
            return; // a reply that arrives after reset
        }
        PortfolioUpdates.Update previous = m_last;
        m_last = update;
        PortfolioUpdates updates = Control.getInstance().getPortfolioUpdates();
        if (updates == null) {
            updates = new PortfolioUpdates();
            Control.getInstance().setPortfolioUpdates(updates);
        }
        updates.setLastUpdate(update);
        boolean accountChanged = previous != null && previous.account() != null
                && !previous.account().equals(update.account());
        for (PortfolioListener listener : m_listeners) {
            if (accountChanged) {
                listener.onAccountChanged(update.account());
            }
            listener.onUpdate(update);
        }
    }

    @Override
    public void onPortfolioError(String error) {
        // The subscription ended; a later connection change subscribes again.
    }
}
