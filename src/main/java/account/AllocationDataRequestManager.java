package account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests for the accounts that belong to an allocation (its sub-accounts, its sub-models). The
 * session's account list (AllocationDataHolder, from the login reply) already holds them, so a request
 * is answered once that list is there: the listener runs then (at once when it is there already), and
 * again on every new account list until it is removed.
 */
public class AllocationDataRequestManager {
    public enum RequestType { SUB_ACCOUNTS, SUB_MODELS }

    private final Map<Runnable, AccountTask> m_listeners = new ConcurrentHashMap<>();

    public void request(RequestType type, Account account, final Runnable listener) {
        AccountTask task = m_listeners.get(listener);
        if (task == null) {
            task = new AccountTask("AllocationDataRequestManager." + type + " " + account) {
                @Override
                public void run() {
                    listener.run();
                }

                @Override
                public void onUpdate() {
                    listener.run();
                }
            };
            m_listeners.put(listener, task);
            task.subscribe();
        }
        task.start();
    }

    public void removeListener(Runnable listener) {
        AccountTask task = m_listeners.remove(listener);
        if (task != null) {
            task.stop();
            task.unsubscribe();
        }
    }
}
