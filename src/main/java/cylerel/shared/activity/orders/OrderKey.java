/*
 * Key that identifies an order by symbol, market and price. Null and empty strings count as equal,
 * and prices are compared as numbers, so "1.50" and "1.5" make equal keys.
 */
package cylerel.shared.activity.orders;

import util.StringUtils;

public class OrderKey {
    public final  String symbol;
    public final String price;
    public final String market;

    public OrderKey(String symbol, String price, String market) {
        this.symbol = symbol;
        this.price = price;
        this.market = market;
    }

    /**
     * If both are non-empty, they match only if both parse and are numerically equal, so "abc"
     * does not even match itself. If both are empty or null, they match. If only one is empty,
     * they do not.
     */
    public final boolean fieldsMatch(final String price, final String another) {
        if (StringUtils.isNotEmpty(price) && StringUtils.isNotEmpty(another)) {
            // Attempt to match as double.
            try {
                return Double.parseDouble(price) == Double.parseDouble(another);
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else if (StringUtils.isEmpty(price) && StringUtils.isEmpty(another)) {
            return true;
        } else {
            return false;
        }
    }

    public String getPrice() {
        return price;
    }

    public String getMarket() {
        return market;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public boolean equals(Object another) {
        // Symbol and market compare as text with null read as empty; price goes through
        // fieldsMatch.
        if (another instanceof OrderKey) {
            OrderKey that = (OrderKey)another;
            return StringUtils.nullToEmpty(symbol).equals(StringUtils.nullToEmpty(that.getSymbol())) &&
                    StringUtils.nullToEmpty(market).equals(StringUtils.nullToEmpty(that.getMarket())) &&
                    fieldsMatch(price, that.getPrice());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Price is left out because keys with numerically equal prices must hash alike.
        return 31 * StringUtils.nullToEmpty(symbol).hashCode() + StringUtils.nullToEmpty(market).hashCode();
    }
}
