package control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An order's side as the protocol writes it, one character: B buy, S sell, T sell short,
 * F forex conversion, 2 a two-legged (combo) trade, L its second leg.
 */
public final class OrderSide {

    public static final OrderSide BUY = new OrderSide('B', "BUY", "Buy", 0);
    public static final OrderSide SELL = new OrderSide('S', "SELL", "Sell", 1);
    public static final OrderSide SELL_SHORT = new OrderSide('T', "SSHORT", "Sell Short", 2);
    public static final OrderSide FX_DEFAULT = new OrderSide('F', "CONVERT", "Convert", 3);
    public static final OrderSide TWO_LEGGED = new OrderSide('2', "TWO_LEGGED", "Two legged", 4);
    public static final OrderSide SECOND_LEG = new OrderSide('L', "SECOND_LEG", "Second leg", 5);
    public static final OrderSide NONE = new OrderSide(' ', "NONE", "", Integer.MAX_VALUE - 1);
    public static final OrderSide UNKNOWN = new OrderSide('?', "UNKNOWN", "", Integer.MAX_VALUE);
    /** The side a new order starts with. */
    public static final OrderSide DEFAULT = BUY;

    private static final List<OrderSide> ALL = Collections.unmodifiableList(
            Arrays.asList(BUY, SELL, SELL_SHORT, FX_DEFAULT, TWO_LEGGED, SECOND_LEG, NONE, UNKNOWN));

    private final char code;
    private final String key;
    private final String displayName;
    private final int sortIndex;

    private OrderSide(char code, String key, String displayName, int sortIndex) {
        this.code = code;
        this.key = key;
        this.displayName = displayName;
        this.sortIndex = sortIndex;
    }

    public static List<OrderSide> all() {
        return ALL;
    }

    /** The side of a code; UNKNOWN for any other character. */
    public static OrderSide fromCode(char code) {
        for (OrderSide s : ALL) {
            if (s.code == Character.toUpperCase(code)) {
                return s;
            }
        }
        return UNKNOWN;
    }

    public static OrderSide fromCode(Character code) {
        return code == null ? UNKNOWN : fromCode(code.charValue());
    }

    /** The side of a one-character code or a key ("BUY"); UNKNOWN when neither. */
    public static OrderSide fromCode(String code) {
        if (code == null || code.isEmpty()) {
            return UNKNOWN;
        }
        if (code.length() == 1) {
            return fromCode(code.charAt(0));
        }
        return fromKey(code);
    }

    public static OrderSide fromChar(char code) {
        return fromCode(code);
    }

    public static OrderSide fromChar(Character code) {
        return fromCode(code);
    }

    public static OrderSide of(char code) {
        return fromCode(code);
    }

    public static OrderSide of(Character code) {
        return fromCode(code);
    }

    public static OrderSide of(String code) {
        return fromCode(code);
    }

    public static OrderSide fromSide(char code) {
        return fromCode(code);
    }

    public static OrderSide fromSide(Character code) {
        return fromCode(code);
    }

    public static OrderSide fromSide(String code) {
        return fromCode(code);
    }

    /** Like fromCode, but null for an unknown code. */
    public static OrderSide findByCode(char code) {
        return fromCodeOrNull(code);
    }

    public static OrderSide findByCode(Character code) {
        return code == null ? null : fromCodeOrNull(code.charValue());
    }

    public static OrderSide findByCode(String code) {
        OrderSide s = fromCode(code);
        return s == UNKNOWN ? null : s;
    }

    public static OrderSide fromCodeOrNull(char code) {
        OrderSide s = fromCode(code);
        return s == UNKNOWN ? null : s;
    }

    public static OrderSide fromCodeOrNull(Character code) {
        return code == null ? null : fromCodeOrNull(code.charValue());
    }

    /** The side of a key ("BUY", "SELL", "SSHORT"), case-insensitive; UNKNOWN otherwise. */
    public static OrderSide fromKey(String key) {
        if (key != null) {
            for (OrderSide s : ALL) {
                if (s.key.equalsIgnoreCase(key.trim())) {
                    return s;
                }
            }
        }
        return UNKNOWN;
    }

    /** A side that names a real direction (not NONE or UNKNOWN). */
    public static boolean isSet(OrderSide side) {
        return side != null && side != NONE && side != UNKNOWN;
    }

    public char code() {
        return code;
    }

    public char getCode() {
        return code;
    }

    public char getChar() {
        return code;
    }

    public char getCharCode() {
        return code;
    }

    public char getValue() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String displayText() {
        return displayName;
    }

    public String getDescription() {
        return displayName;
    }

    /** The action text of a filled order of this side ("Buy" for a buy). */
    public String getBuyAction() {
        return displayName;
    }

    /** The action text of a working order of this side ("Buy" for a buy; OrderFieldsLayout.addAction shows it). */
    public String getSellAction() {
        return displayName;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public boolean isBuy() {
        return this == BUY;
    }

    public boolean isSell() {
        return this == SELL || this == SELL_SHORT;
    }

    /**
     * A side no trade side has: the callers (OrderRecord2.isValidSide: live orders list, contract details order sheet)
     * route such orders to the delivery intent screen instead of the order ticket.
     */
    public boolean isValid() {
        return this == UNKNOWN;
    }

    /** Sides beyond plain buy and sell. */
    public boolean isAdvanced() {
        return this == SELL_SHORT || this == FX_DEFAULT;
    }

    public boolean isCombined() {
        return this == TWO_LEGGED;
    }

    /** Two-legged trades show a second text line. */
    public boolean hasAltText() {
        return this == TWO_LEGGED || this == SECOND_LEG;
    }

    /** Combo trades report the total quantity of both legs. */
    public boolean usesTotalQuantity() {
        return this == TWO_LEGGED;
    }

    /** Buy for a sell, sell for a buy; other sides are their own opposite. */
    public OrderSide opposite() {
        if (isBuy()) {
            return SELL;
        }
        if (isSell()) {
            return BUY;
        }
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
