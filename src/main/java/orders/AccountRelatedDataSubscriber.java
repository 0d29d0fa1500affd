/*
 * Filters account-related-data updates for one listener: onData forwards an update to the
 * AccountDataListener when its values hold any of the tags, ignores updates without values, and
 * only logs errors without passing them on.
 */
package orders;

import java.util.Map;
import java.util.Set;

import utils.TaggedLogger;

/**
 * An AccountRelatedDataManager listener that passes on only the updates carrying at least one of
 * its tags (e.g. "Cushion") to its AccountDataListener.
 */
public class AccountRelatedDataSubscriber implements AccountRelatedDataListener {
    public final Set<String> tags;
    public final String conidEx;
    public final AccountDataListener listener;
    private final TaggedLogger m_logger = new TaggedLogger("AccountRelatedDataSubscriber");

    public AccountRelatedDataSubscriber(Set<String> tags, String conidEx, AccountDataListener listener) {
        this.tags = tags;
        this.conidEx = conidEx;
        this.listener = listener;
    }

    @Override
    public void onData(AccountRelatedData data) {
        Map<String, String> values = data != null ? data.getValues() : null;
        if (values == null) {
            return;
        }
        // The first matching tag forwards and returns, so an update with both "Cushion" and
        // "BuyingPower" among the tags is passed on once.
        for (String tag : tags) {
            if (values.containsKey(tag)) {
                listener.onAccountRelatedDataChanged(data);
                return;
            }
        }
    }

    @Override
    public void onError(String error) {
        m_logger.err("Account related data failed: " + error);
    }
}
