package account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contract.ConidExchange;
import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * Account values the server pushes after login (35=AU, no request id): ACCOUNT, KEY (which
 * value, e.g. FUNDS), VALUE, CURRENCY. Listeners subscribe to one key; the last value of each
 * key is kept and replayed to a new subscriber and on login.
 */
public final class AccountUpdates {

    public static final String TYPE = "AU";

    /** The account's available funds. */
    public static final ConidExchange FUNDS = new ConidExchange("FUNDS");

    private AccountUpdates() {
    }

    /** The last value pushed for the key with its currency (e.g. "1250.00 USD"); null when none came yet. */
    public static String lastValueText(ConidExchange key) {
        Dispatcher.Update u = key != null ? Dispatcher.last.get(key.asString()) : null;
        if (u == null || u.value == null) {
            return null;
        }
        return u.currency != null && !u.currency.isEmpty() ? u.value + " " + u.currency : u.value;
    }

    /** Told of each update of the key it subscribed to. */
    public interface AccountUpdateListener {
        void onAccountUpdate(ConidExchange key, String accountName, String value, String currency, AccountInfo info);
    }

    /** One listener's subscription to one key. */
    public static class AccountUpdateDispatcher {
        private final ConidExchange key;
        private final AccountUpdateListener listener;

        public AccountUpdateDispatcher(ConidExchange key, AccountUpdateListener listener) {
            this.key = key;
            this.listener = listener;
        }

        public void subscribe() {
            Dispatcher.subscribers.addIfAbsent(this);
            Dispatcher.Update last = Dispatcher.last.get(key.asString());
            if (last != null) {
                last.deliverTo(this);
            }
        }

        public void unsubscribe() {
            Dispatcher.subscribers.remove(this);
        }
    }

    /** Receives the pushed updates (a standing command of the connection's dispatcher). */
    public static final class Dispatcher implements Command {

        public static final Dispatcher COMMAND = new Dispatcher();

        static final CopyOnWriteArrayList<AccountUpdateDispatcher> subscribers = new CopyOnWriteArrayList<>();
        static final Map<String, Update> last = new ConcurrentHashMap<>();

        static final class Update {
            final ConidExchange key;
            final String account;
            final String value;
            final String currency;

            Update(ConidExchange key, String account, String value, String currency) {
                this.key = key;
                this.account = account;
                this.value = value;
                this.currency = currency;
            }

            void deliverTo(AccountUpdateDispatcher d) {
                if (d.key.equals(key)) {
                    d.listener.onAccountUpdate(key, account, value, currency,
                            account == null ? null : new AccountInfo(account, currency, null, 0));
                }
            }
        }

        private Dispatcher() {
        }

        @Override
        public void onMessage(AccountMessage message) {
            if (!TYPE.equals(message.getType())) {
                return;
            }
            String k = AccountFields.KEY.getString(message);
            if (k == null) {
                return;
            }
            Update u = new Update(new ConidExchange(k), AccountFields.ACCOUNT.getString(message),
                    AccountFields.VALUE.getString(message), AccountFields.CURRENCY.getString(message));
            last.put(k, u);
            for (AccountUpdateDispatcher d : subscribers) {
                u.deliverTo(d);
            }
        }

        @Override
        public void onError(String error) {
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        /** Forgets the values and subscriptions of the session. */
        public static void reset() {
            last.clear();
            subscribers.clear();
        }
    }

    /** Run once the login completes: subscribers get the values known so far. */
    public static final class LoginHook {
        private LoginHook() {
        }

        public static void onLoggedIn() {
            for (Dispatcher.Update u : Dispatcher.last.values()) {
                for (AccountUpdateDispatcher d : Dispatcher.subscribers) {
                    u.deliverTo(d);
                }
            }
        }
    }
}
