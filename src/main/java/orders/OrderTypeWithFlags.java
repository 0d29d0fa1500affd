/*
 * Pairs an order type token with a set of flag names, parsed from text of the form code/flag,flag.
 * Boolean queries such as isAllOrNone or hasCondSize each test one flag name through hasFlag,
 * while isAlgo, isHidden and isPreset look only at the token. Equality and hash code use the token
 * alone, so the same type with different flags compares equal.
 */
package orders;

import util.StringUtils;
import util.Tokenizer;

import utils.CapabilitySet;
import utils.OrderPredicate;

public class OrderTypeWithFlags {
    public final OrderTypeToken orderType;
    public final CapabilitySet flags = new CapabilitySet();

    /**
     * rawValue must be non-null. With a slash, the part before it is the code looked up via
     * findByCode, and the comma-separated rest becomes flags: "LMT/o,cqt" gives code "LMT" with
     * flags o and cqt. Without a slash the whole string is the code, and the flag set stays empty.
     */
    public OrderTypeWithFlags(String rawValue) {
        final int pos = rawValue.indexOf( '/' );
        orderType = OrderTypeToken.findByCode( pos == -1 ? rawValue : rawValue.substring( 0, pos ) );
        final Tokenizer tokenizer = pos == -1 ? null : new Tokenizer( rawValue.substring( pos+1 ), "," );
        if (tokenizer != null) {
            while (tokenizer.hasMore())
                flags.add( tokenizer.next() );
        }
    }

    /**
     * Leaves the flag set empty.
     */
    public OrderTypeWithFlags(OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public static boolean isOpenOrderType(OrderTypeWithFlags orderType) {
        return orderType != null && orderType.hasOrderFlag();
    }

    public static OrderTypeWithFlags of(OrderTypeToken orderType) {
        return new OrderTypeWithFlags(orderType);
    }

    /**
     * True for null, or when the token's code equals the code of OrderTypeToken.EMPTY. A non-null
     * object with a null token throws here.
     */
    public static boolean isDefault(OrderTypeWithFlags orderType) {
        return orderType == null || StringUtils.equalsStrings(orderType.getOrderTypeToken().getCode(), OrderTypeToken.EMPTY.getCode());
    }

    public boolean hasConditions() {
        return hasCondSize() || hasCondCancel();
    }

    public boolean hasCondCancel() { return hasFlag( "condc" ); }

    public boolean hasCondSize() { return hasFlag( "conds" ); }

    /**
     * The default type counts as cash quantity even without the cqt flag.
     */
    public boolean isCashQuantity() {
        return OrderTypeWithFlags.isDefault(this) || hasFlag( "cqt" );
    }

    public boolean hasDecisionFlag() {
        return hasFlag( "d" );
    }

    /**
     * Flags are ignored, so "LMT/o" and "LMT" compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderTypeWithFlags that = (OrderTypeWithFlags) o;

        return StringUtils.isSameValue(orderType, that.getOrderTypeToken());
    }

    @Override
    public int hashCode() {
        return orderType != null ? orderType.hashCode() : 0;
    }

    public boolean hasFractionalQuantity() {
        return hasFlag( "fqt" );
    }

    public boolean hasOrderFlag() {
        return hasFlag( "o" );
    }

    /**
     * @return true if this is a swap order
     */
    public boolean isSwap() {
        return hasFlag( "swap" );
    }

    public boolean isAllOrNone() {
        return hasFlag( "a" );
    }

    /**
     * Scans the flag set for an element that StringUtils.isSameValue reports equal to flagName; a
     * new predicate is built on each call.
     */
    public final boolean hasFlag(final String flagName) {
        final OrderPredicate predicate = new OrderPredicate() {
            @Override
            public boolean accept(Object arg) {
                return StringUtils.isSameValue( arg, flagName );
            }
        };
        return flags.indexOf( predicate ) >= 0;
    }

    public OrderTypeToken getOrderTypeToken() {
        return orderType;
    }

    /** Same as getOrderTypeToken (the order-entry lists' name for it). */
    public OrderTypeToken getToken() {
        return orderType;
    }

    /** The default (empty) order type: isDefault(this). */
    public boolean isDefault() {
        return isDefault(this);
    }

    /** An IB algo order type. */
    public boolean isAlgo() {
        return orderType != null && orderType.getTokenType().isIbAlgo();
    }

    /** A row of an order type list that is no order type of its own (the preset and algo switch rows). */
    public boolean isHidden() {
        return orderType != null && orderType.getTokenType() == OrderTypeToken.TokenType.FakeType;
    }

    /** The edit-preset row of an order type list. */
    public boolean isPreset() {
        return orderType == OrderTypeToken.EDIT_PRESET;
    }

    /**
     * orderType must be non-null here, because its code is read directly.
     */
    @Override
    public String toString() {
        return "OrderType[" + orderType.getCode() + "," + flags + "]";
    }
}
