/*
 * Steps a price up or down by one tick, parses user text into a price, and clamps values to the
 * bounds of a PriceRules object. The step methods add or subtract in BigDecimal, clamp the result,
 * and hand the double to PriceRules.createPrice. A null rules object falls back to
 * PriceRules.getDefault().
 */
package cylerel.shared.ui.component;

import control.OrderPriceUtils;
import control.PriceRules;

import cylerel.shared.activity.orders.OrderEntryPresenter;

import java.math.BigDecimal;

import util.StringUtils;

import utils.LogUtils;

/**
 * Helper methods to step, parse and clamp prices.
 */
public abstract class PriceCalculator extends PriceBase {

    public static OrderPriceUtils subtractPrice(double price, PriceRules pr, double tickSize) {
        if (pr == null) {
            pr = PriceRules.getDefault();
        }

        // BigDecimal.valueOf avoids binary rounding drift: 0.3 minus 0.1 gives 0.2 here, where
        // plain double subtraction gives 0.19999999999999998.
        BigDecimal subtract = BigDecimal.valueOf(price).subtract(BigDecimal.valueOf(tickSize));
        return pr.createPrice(clampPrice(subtract.doubleValue(), pr, tickSize));
    }

    public static OrderPriceUtils addPrice(double price, PriceRules pr, double tickSize) {
        if (pr == null) {
            pr = PriceRules.getDefault();
        }

        BigDecimal add = BigDecimal.valueOf(price).add(BigDecimal.valueOf(tickSize));
        return pr.createPrice(clampPrice(add.doubleValue(), pr, tickSize));
    }

    /**
     * Parses a price string; blank input becomes zero unless markerAsIs or nanDefault is set.
     */
    public static OrderPriceUtils parsePrice(String str, boolean markerAsIs, boolean nanDefault, boolean allowZero, PriceRules pr) {
        // Trace: a blank string with both flags false becomes "0.0" and is parsed. With markerAsIs
        // alone it stays blank, so the method returns null unless allowZero or nanDefault picks a
        // marker.
        String value = OrderEntryPresenter.normalize(str);

        if (StringUtils.isBlank(value)) {
            if (!markerAsIs && !nanDefault) {
                value = String.valueOf(0.0);
            }
        }

        if (StringUtils.isNotBlank(value)) {
            // A marker value maps to EMPTY; the following check for BLANK tests the raw input, not
            // the normalized value.
            if (PriceRules.isMarker(value)) {
                return pr.fromMarker(PriceRules.EMPTY);
            } else if (LogUtils.equalsIgnoreCaseNullable(str, " ")) {
                return pr.fromMarker(PriceRules.BLANK);
            } else {
                // A NumberFormatException from pr.parse makes the method fall through and return
                // null.
                try {
                    return pr.parse(value);
                } catch(NumberFormatException e) {//nothing we can do here
                }
            }
        } else {
            if (allowZero) {
                return pr.fromMarker(PriceRules.EMPTY);
            } else if (nanDefault) {
                return pr.fromMarker(PriceRules.BLANK);
            }
        }
        return null;
    }


    public static double clampPrice(double price, PriceRules pr, Double MIN_PRICE_CHANGE_TO_DETECT_CHANGE) {
        // No clamping happens when the rules are null or report no bounds. Positive-only rules
        // floor the price at 0, and other bounded rules floor it at the third argument; both cap
        // it at Double.MAX_VALUE minus that argument. Example: -0.5 with a tick of 0.01 becomes 0
        // under positive-only rules and 0.01 otherwise.
        if (pr != null && !pr.hasNoBounds()) {
            if (pr.isPositiveOnly()) {
                price = Math.min(Double.MAX_VALUE - MIN_PRICE_CHANGE_TO_DETECT_CHANGE, Math.max(price, 0.0));
            } else {
                price = Math.min(Double.MAX_VALUE - MIN_PRICE_CHANGE_TO_DETECT_CHANGE, Math.max(price, MIN_PRICE_CHANGE_TO_DETECT_CHANGE));
            }
        }
        return price;
    }

    protected PriceCalculator() {
        //no instance creation
        super(null);
    }


}
