package cylerel.shared.app;

import java.util.HashMap;
import java.util.Map;

/**
 * The FYI badge of each account: how many FYI messages are unread. reset(account) starts the
 * count of the account now logged in at 0; the session's FYI listener (IntroListener) then keeps
 * it in step with the messages.
 */
public class FyiBadges {

    public static final Map<String, Integer> s_counts = new HashMap<>();
    public static volatile String s_currentAccount;

    public static synchronized void reset(String accountId) {
        s_currentAccount = accountId;
        s_counts.put(key(accountId), 0);
    }

    public static synchronized void setCount(int count) {
        s_counts.put(key(s_currentAccount), Math.max(0, count));
    }

    public static synchronized void add(int delta) {
        setCount(count() + delta);
    }

    public static synchronized int count() {
        return count(s_currentAccount);
    }

    public static synchronized int count(String accountId) {
        Integer c = s_counts.get(key(accountId));
        return c == null ? 0 : c;
    }

    public static String key(String accountId) {
        return accountId == null ? "" : accountId;
    }
}
