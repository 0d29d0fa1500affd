package cylerel.shared.activity.orders;

import control.PriceRules;
import control.Record;
import orders.OrderRulesResponse;
import utils.NumberUtils;

/**
 * The price a market order is expected to trade at (the ticket judges a combo market order's
 * debit / credit by it): the bid/ask midpoint, else the last price. Prices are read with the
 * order rules' price rules when there are rules (combo prices may be negative).
 */
public final class MarketPriceHelper {

    private MarketPriceHelper() {
    }

    /** Null when the record has no usable price. */
    public static Double marketPrice(Record record, OrderRulesResponse rules) {
        if (record == null) {
            return null;
        }
        PriceRules priceRules = rules != null ? rules.getPriceRules() : null;
        Double bid = parse(record.bid(), priceRules);
        Double ask = parse(record.askPrice(), priceRules);
        if (bid != null && ask != null) {
            return (bid + ask) / 2;
        }
        return parse(record.lastPrice(), priceRules);
    }

    private static Double parse(String text, PriceRules priceRules) {
        return priceRules != null ? priceRules.parsePrice(text) : NumberUtils.parseDoubleOrNull(text);
    }
}
