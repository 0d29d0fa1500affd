package control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A contract's price grid: ticks (increments) by price level, from the order rules the server
 * sends ("low:increment;low:increment", levels ascending; "0:0.01;1000:0.05" means 0.01 below
 * 1000 and 0.05 from 1000 up), and whether zero and negative prices are allowed.
 * Unset prices are held as markers: Double.MAX_VALUE (no price) and Double.MIN_VALUE (empty).
 */
public class PriceRules {

    public static final double DEFAULT_INCREMENT = 0.01;

    /** No price set. */
    public static final double NO_PRICE = Double.MAX_VALUE;
    public static final double MAX_PRICE = Double.MAX_VALUE;
    public static final double MIN_PRICE = -Double.MAX_VALUE;
    /** An emptied field. */
    public static final double EMPTY_VALUE = Double.MIN_VALUE;
    public static final double EMPTY_PRICE = Double.MIN_VALUE;
    public static final double ZERO_VALUE = 0.0;
    /** A price given as a token (e.g. "MKT") rather than a number. */
    public static final double SPECIAL_PRICE = Double.NEGATIVE_INFINITY;
    public static final double SPECIAL_TOKEN_VALUE = Double.POSITIVE_INFINITY;
    /** Markers fromMarker turns into the matching empty price. */
    public static final double EMPTY = Double.MIN_VALUE;
    public static final double BLANK = Double.MAX_VALUE;
    public static final String NO_VALUE = "";
    public static final String DEFAULT_TEXT = "";
    public static final String SPECIAL_TEXT = "MKT";

    private static final PriceRules DEFAULT = new PriceRules(Collections.singletonList(new double[] {0, DEFAULT_INCREMENT}));

    private final List<double[]> levels;
    private boolean allowZero;
    private boolean allowNegative;
    private boolean omitLeadingZero;
    private Integer ruleType;
    private String denomDisplayValue;
    private List<String> accountNames = new ArrayList<>();

    public PriceRules(List<double[]> levels) {
        this.levels = new ArrayList<>(levels);
    }

    public static PriceRules create() {
        return new PriceRules(DEFAULT.levels);
    }

    public static PriceRules getDefault() {
        return DEFAULT;
    }

    public static PriceRules defaultRules() {
        return DEFAULT;
    }

    public static PriceRules copyOf(PriceRules other) {
        PriceRules r = new PriceRules(other.levels);
        r.allowZero = other.allowZero;
        r.allowNegative = other.allowNegative;
        r.omitLeadingZero = other.omitLeadingZero;
        r.ruleType = other.ruleType;
        r.denomDisplayValue = other.denomDisplayValue;
        r.accountNames = new ArrayList<>(other.accountNames);
        return r;
    }

    /** Rules from "low:increment;..." text; the default grid when it has no valid level. */
    public static PriceRules fromRules(String text) {
        List<double[]> levels = new ArrayList<>();
        if (text != null) {
            for (String level : text.split(";")) {
                String[] p = level.split(":");
                if (p.length == 2) {
                    try {
                        double inc = Double.parseDouble(p[1].trim());
                        if (inc > 0) {
                            levels.add(new double[] {Double.parseDouble(p[0].trim()), inc});
                        }
                    } catch (NumberFormatException e) {
                        // skipped
                    }
                }
            }
        }
        if (levels.isEmpty()) {
            return create();
        }
        Collections.sort(levels, (a, b) -> Double.compare(a[0], b[0]));
        return new PriceRules(levels);
    }

    // --- markers

    public static boolean isUnsetValue(Double v) {
        return v == null || v == NO_PRICE || v == EMPTY_VALUE;
    }

    public static boolean isUnset(Double v) {
        return isUnsetValue(v);
    }

    public static boolean isMaxValue(Double v) {
        return v != null && v == Double.MAX_VALUE;
    }

    public static boolean isUnbounded(Double v) {
        return v != null && (v == Double.MAX_VALUE || v == -Double.MAX_VALUE || v.isInfinite());
    }

    public static boolean isMarker(Double v) {
        return v != null && (v == EMPTY || v == BLANK);
    }

    /** A typed price text that stands for no price: empty, or a marker value's text. */
    public static boolean isMarker(String text) {
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        try {
            return isMarker(Double.valueOf(text.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isSpecial(Double v) {
        return v != null && v.isInfinite();
    }

    public static boolean isInvalid(Double v) {
        return v == null || v.isNaN();
    }

    /** A usable price: set, not a marker or token. */
    public static boolean isValidPrice(Double v) {
        return !isInvalid(v) && !isUnsetValue(v) && !isSpecial(v) && !isUnbounded(v);
    }

    public static boolean isBlankText(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("-");
    }

    public static boolean isSpecialText(String s) {
        return s != null && SPECIAL_TEXT.equalsIgnoreCase(s.trim());
    }

    public static boolean isSpecialToken(String s) {
        return isSpecialText(s);
    }

    // --- settings

    public boolean allowsZero() {
        return allowZero;
    }

    public boolean allowsZeroPrice() {
        return allowZero;
    }

    public void setAllowZero(boolean allowZero) {
        this.allowZero = allowZero;
    }

    public boolean allowsNegative() {
        return allowNegative;
    }

    public boolean allowsNegativePrice() {
        return allowNegative;
    }

    public void setAllowNegative(boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

    public boolean isPositiveOnly() {
        return !allowNegative && !allowZero;
    }

    public boolean hasNoBounds() {
        return allowNegative;
    }

    public boolean omitsLeadingZero() {
        return omitLeadingZero;
    }

    public void setOmitLeadingZero(boolean omit) {
        omitLeadingZero = omit;
    }

    public Integer ruleType() {
        return ruleType;
    }

    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public String denomDisplayValue() {
        return denomDisplayValue;
    }

    public void setDenomDisplayValue(String value) {
        denomDisplayValue = value;
    }

    public List<String> accountNames() {
        return accountNames;
    }

    public void setAccountNames(List<String> names) {
        accountNames = names == null ? new ArrayList<String>() : new ArrayList<>(names);
    }

    // --- grid

    /** The grid's levels, lowest first: each {low edge price, increment}. */
    public List<double[]> levels() {
        return levels;
    }

    /** The tick at a price (the level at or below it; the first level below all levels). */
    public double incrementAt(double price) {
        double inc = levels.get(0)[1];
        for (double[] level : levels) {
            if (Math.abs(price) >= level[0]) {
                inc = level[1];
            }
        }
        return inc;
    }

    /** The price rounded to its tick. */
    public Double roundPrice(Double price) {
        if (!isValidPrice(price)) {
            return price;
        }
        double inc = incrementAt(price);
        BigDecimal steps = new BigDecimal(Double.toString(price)).divide(new BigDecimal(Double.toString(inc)), 0, RoundingMode.HALF_UP);
        return steps.multiply(new BigDecimal(Double.toString(inc))).doubleValue();
    }

    public Double normalize(Double price) {
        return isValidPrice(price) ? roundPrice(price) : price;
    }

    public OrderPriceUtils priceFor(Double price) {
        return price == null ? null : new OrderPriceUtils(price, incrementAt(price));
    }

    public OrderPriceUtils toPrice(Double price) {
        return priceFor(price);
    }

    public OrderPriceUtils createPrice(double price) {
        return priceFor(price);
    }

    /** A usable price on the grid (snapped to its tick: a wheel's 18964 ticks of 0.01 are 189.64); null for none. */
    public OrderPriceUtils helperFor(Double price) {
        return isValidPrice(price) ? priceFor(roundPrice(price)) : null;
    }

    public OrderPriceUtils findByPrice(Double price) {
        return priceFor(price == null ? 0.0 : price);
    }

    /** The tick at a price, as a price of its own (e.g. to step a field by it). */
    public OrderPriceUtils incrementFor(Double price) {
        double inc = incrementAt(price == null ? 0 : price);
        return new OrderPriceUtils(inc, inc);
    }

    /** The decimals prices show under these rules: those of the finest increment. */
    public int decimals() {
        int digits = 0;
        for (double[] level : levels) {
            if (level.length > 1 && level[1] > 0) {
                digits = Math.max(digits, OrderPriceUtils.decimalsOf(level[1]));
            }
        }
        return digits;
    }

    /** The tick at a price, as a price. */
    public OrderPriceUtils getIncrement(Double price) {
        double inc = incrementAt(price == null ? 0 : price);
        return new OrderPriceUtils(inc, inc);
    }

    /** A marker's empty price. */
    public OrderPriceUtils fromMarker(double marker) {
        return new OrderPriceUtils(marker, incrementAt(0));
    }

    /** A number typed by the user; null when it is not a number or not allowed by these rules. */
    public Double parsePrice(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim().replace(",", "");
        if (t.isEmpty()) {
            return null;
        }
        double v;
        try {
            v = Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return null;
        }
        if (Double.isNaN(v) || Double.isInfinite(v) || v < 0 && !allowNegative || v == 0 && !allowZero && !allowNegative) {
            return null;
        }
        return v;
    }

    public Double parseValue(String text) {
        return parsePrice(text);
    }

    public Double parseOrderPrice(String text) {
        return parsePrice(text);
    }

    public OrderPriceUtils parse(String text) {
        Double v = parsePrice(text);
        return v == null ? null : priceFor(v);
    }

    public OrderPriceUtils lookup(String text) {
        return parse(text);
    }

    public String formatPrice(Double price) {
        return isValidPrice(price) ? priceFor(price).toString() : NO_VALUE;
    }
}
