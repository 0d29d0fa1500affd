package control;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A price on a contract's price grid: the value, the tick (increment) that applies at it and
 * the number of decimals that tick needs. toString() gives the price as the order ticket shows it.
 */
public class OrderPriceUtils {

    private final double price;
    private final double increment;
    private final int decimals;

    public OrderPriceUtils(double price, double increment) {
        this.price = price;
        this.increment = increment;
        this.decimals = decimalsOf(increment);
    }

    /** Decimals needed to show a tick: 0.01 gives 2, 0.0025 gives 4, 1 gives 0. */
    public static int decimalsOf(double increment) {
        if (increment <= 0 || Double.isNaN(increment) || Double.isInfinite(increment)) {
            return 2;
        }
        return Math.max(0, new BigDecimal(Double.toString(increment)).stripTrailingZeros().scale());
    }

    public double getPrice() {
        return price;
    }

    public Double getValue() {
        return price;
    }

    public double value() {
        return price;
    }

    public double doubleValue() {
        return price;
    }

    public Double getDisplayPrice() {
        return new BigDecimal(Double.toString(price)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public double getIncrement() {
        return increment;
    }

    public int getDecimals() {
        return decimals;
    }

    /** The integer part of the price. */
    public long wholePart() {
        return (long) price;
    }

    public String wholeText() {
        String s = toString();
        int dot = s.indexOf('.');
        return dot < 0 ? s : s.substring(0, dot);
    }

    public String pointText() {
        return decimals > 0 ? "." : "";
    }

    public String fractionText() {
        String s = toString();
        int dot = s.indexOf('.');
        return dot < 0 ? "" : s.substring(dot + 1);
    }

    @Override
    public String toString() {
        return new BigDecimal(Double.toString(price)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** The side's own price of a market: the lower one (bid) for a buy, the upper one (ask) for a sell. */
    public static Double selectPrice(char side, Double lower, Double upper) {
        return side == 'S' ? upper : lower;
    }
}
