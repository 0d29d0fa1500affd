/*
 * Parses an exchange id such as "KEY/o,a,CODE" into a TimeInForce key, a set of capability flags
 * and a list of order type tokens, and pairs them with a priority used for ordering. The part
 * before the first slash selects the key. The comma-separated tokens after it either set the "o"
 * or "a" capability or name an order type; anything else is logged and dropped. Specs sort by
 * priority alone, through compareTo or PRIORITY_COMPARATOR, while equals compares only the key.
 */
package orders;

import util.StringUtils;
import util.Tokenizer;
import utils.CapabilitySet;
import utils.LogUtils;
import utils.OrderPredicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OrderSpec implements Comparable {

    public OrderSpec(String exchangeID, int priority) {
        this(exchangeID, priority, false);
    }

    /**
     * allowUnknown is passed straight to TimeInForce.lookup, and a null exchangeID throws from
     * indexOf. Example: "K/O,x" looks up "K", adds capability "o" (matched ignoring case, stored
     * lowercase) and tries "x" as an order type code.
     */
    public OrderSpec(String exchangeID, int priority, boolean allowUnknown) {
        int i = exchangeID.indexOf('/');
        exchangeKey = TimeInForce.lookup(i == -1 ? exchangeID : exchangeID.substring(0, i), allowUnknown);
        this.priority = priority;
        // With no slash there are no tokens, so the constructor returns with both collections
        // empty.
        Tokenizer tokenizer = i == -1 ? null : new Tokenizer(exchangeID.substring(i + 1), ",");
        if (tokenizer == null) {
            return;
        }
        while (tokenizer.hasMore()) {
            String token = tokenizer.next();
            if (StringUtils.equalsIgnoreCase(token, "o")) {
                capabilities.add("o");
            } else if (StringUtils.equalsIgnoreCase(token, "a")) {
                capabilities.add("a");
            } else {
                OrderTypeToken orderType = OrderTypeToken.findByCode(token);
                if (!OrderTypeToken.isEmpty(orderType)) {
                    orderTypes.add(orderType);
                } else {
                    // An unrecognised token is only logged; the spec is still built without it.
                    LogUtils.logError("Unknown TIFs specific capability token '" + token + "' in " + exchangeID);
                }
            }
        }

    }

    /**
     * Priority -1 is also the field default, so this spec sorts ahead of any spec with a
     * non-negative priority.
     */
    public static OrderSpec defaultSpec() {
        return new OrderSpec(TimeInForce.NONE.getCode(), -1);
    }

    /**
     * True when the spec carries the NONE key, as defaultSpec() does; a null spec gives false.
     */
    public static boolean isSpecMatch(OrderSpec spec) {
        return spec != null && StringUtils.equal(spec.getExchangeKey(), TimeInForce.NONE);
    }

    /**
     * Only the key before the first slash is checked; the tokens after it are not validated here.
     */
    public static boolean isValidSpecKey(String exchangeKey) {
        if (StringUtils.isEmpty(exchangeKey)) {
            return false;
        }
        int i = exchangeKey.indexOf('/');
        return TimeInForce.isKnown(i == -1 ? exchangeKey : exchangeKey.substring(0, i));
    }

    public int comparePriority(OrderSpec o) {
        return Integer.compare(priority, o.getPriority());
    }

    /**
     * The argument is cast without a check, so anything but an OrderSpec throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return comparePriority((OrderSpec) o);
    }

    /**
     * True when capabilities.indexOf with ONLY_O_FILTER returns 0 or more; the constructor adds
     * "o" when it meets a matching token.
     */
    public boolean hasOrderCapability() {
        return capabilities.indexOf(ONLY_O_FILTER) >= 0;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderSpec spec = (OrderSpec) o;

        // Priority, capabilities and order types play no part in equality.
        return StringUtils.equal(exchangeKey, spec.getExchangeKey());
    }

    public boolean hasAutoCapability() {
        return capabilities.indexOf(ONLY_A_FILTER) >= 0;
    }

    public int getPriority() {
        return priority;
    }

    public List getOrderTypes() {
        return orderTypes;
    }

    public TimeInForce getExchangeKey() {
        return exchangeKey;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(exchangeKey).append(";");
        // Each non-empty part ends with a comma, so the output is either "K;" or ends with a
        // trailing comma, as in "K;capabilities=...,".
        result.append(capabilities.size() > 0 ? "capabilities=" + capabilities.toString() + "," : "");
        result.append(orderTypes.size() > 0 ? "order types=" + orderTypes.toString() + "," : "");
        return result.toString();
    }

    public static final OrderPredicate ONLY_O_FILTER = new OrderPredicate() {
        @Override
        public boolean accept(Object typeToken) {
            return StringUtils.equal(typeToken, "o");
        }
    };

    public static final OrderPredicate ONLY_A_FILTER = new OrderPredicate() {
        @Override
        public boolean accept(Object typeToken) {
            return StringUtils.equal(typeToken, "a");
        }
    };

    public final CapabilitySet capabilities = new CapabilitySet();
    public final List orderTypes = new ArrayList();


    public final TimeInForce exchangeKey;
    /**
     * The field is not final, so reassigning it after construction changes where this spec sorts.
     */
    public int priority = -1;

    /**
     * Sorts by ascending priority; both arguments are cast to OrderSpec.
     */
    public static final Comparator PRIORITY_COMPARATOR = new Comparator() {
        public int comparePriority(OrderSpec o1, OrderSpec o2) {
            return o1.comparePriority(o2);
        }


        @Override
        public int compare(Object o1, Object o2) {
            return comparePriority((OrderSpec) o1, (OrderSpec) o2);
        }
    };
}
