/*
 * Fetches one set of key=value strings from Control and caches them, queuing any listener that
 * asks while the fetch is running. Under the lock the state moves from 0 (nothing requested) to 10
 * (request in flight), and the response callback moves it to 20 (values loaded). The first caller
 * sends the request, callers in state 10 join the waiter list, and callers in state 20 get the
 * cached map at once. The map is static and so shared by every instance, while the state, lock and
 * waiter list belong to each instance.
 */
package app.commands;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import util.StringUtils;

import utils.LogUtils;

public class PendingAccountsHolder {

    /**
     * Separates the pairs inside one response string; each pair is then split again on '='.
     */
    public static final String separator = Character.toString((char) 0x1E); // ASCII char "RS #30 (Record Separator)"

    public static final Map values = new HashMap<>();
    public final Object lock = new Object();
    public final AtomicInteger state = new AtomicInteger(0);
    public final List waiters = new ArrayList<>();

    /**
     * Requests values asynchronously, repeated calls or parallel calls while the request is in progress
     * call Control requests only once and deliver the result to all pending/subscribed waiters.
     *
     * @param listener receives the key=value pairs.
     */
    public void requestValues(final ValuesListener listener) {
        boolean requestPerformed = false;
        boolean alreadySet = false;

        // The state check and the waiter add happen together under the lock, so only one caller
        // can see state 0 and issue the request.
        synchronized (lock) {
            if (state.get() == 0) {
                waiters.add(listener);
                state.set(10);
                requestPerformed = true;
            } else if (state.get() == 10) {
                waiters.add(listener);
            } else {
                alreadySet = true;
            }
        }

        // The request and the immediate delivery both run after the lock is released, so listener
        // code never runs while the lock is held.
        if (requestPerformed) {
            Control.instance().requestVariant(StringEntry.DISCLAIMERS_KEY, new EntriesProcessor() {
                @Override
                public void process(List updates) {
                    for (StringEntry entry : (List<StringEntry>) updates) {
                        final String str = entry.getValue();
                        StringTokenizer st = StringUtils.isNotEmpty(str)
                                ? new StringTokenizer(str, separator)
                                : null;
                        // Example: the token "abc=def" is stored as "ABC" -> "def" because keys
                        // are uppercased. "abc=" or "=def" is logged and skipped. In "a=b=c" only
                        // "a" and "b" are used.
                        while (st != null && st.hasMoreTokens()) {
                            StringTokenizer keyValue = new StringTokenizer(st.nextToken(), "=");
                            final String key = keyValue.hasMoreTokens() ? keyValue.nextToken() : null;
                            final String value = keyValue.hasMoreTokens() ? keyValue.nextToken() : null;
                            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                                getValues().put(key.toUpperCase(), value);
                            } else {
                                LogUtils.warn(String.format("PendingAccountsDisclaimersHolder: wrong format in response'%s'", entry.getValue()));
                            }
                        }
                    }

                    // Marks the values as loaded, so later callers get the map directly instead of
                    // joining the waiter list.
                    synchronized (getLock(PendingAccountsHolder.this)) {
                        getState(PendingAccountsHolder.this).set(20);
                    }

                    // Every queued listener, including the one that triggered the request,
                    // receives the same shared map, and the list is then emptied.
                    for (ValuesListener l: (List<ValuesListener>) getWaiters(PendingAccountsHolder.this)) {
                        l.onValues(getValues());
                    }
                    getWaiters(PendingAccountsHolder.this).clear();
                }
            });
        } else if (alreadySet) {
            listener.onValues(values);
        }
    }

    private static Object getLock(PendingAccountsHolder owner) {
        return owner.lock;
    }

    private static List getWaiters(PendingAccountsHolder owner) {
        return owner.waiters;
    }

    private static AtomicInteger getState(PendingAccountsHolder owner) {
        return owner.state;
    }

    private static Map getValues() {
        return values;
    }
}
