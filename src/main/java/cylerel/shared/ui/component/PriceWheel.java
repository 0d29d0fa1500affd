package cylerel.shared.ui.component;

import android.view.ViewGroup;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Wheel panel for a price: values a tick (step) apart, shown with the price format. The static
 * helpers format a price one step up or down, and normalise typed input to the step's decimals.
 */
public class PriceWheel extends BaseWheel {
    private DecimalFormat m_format;

    public PriceWheel(ViewGroup container, double step) {
        super(container, step);
    }

    public void setFormat(DecimalFormat format) {
        m_format = format;
        refresh();
    }

    /**
     * The price for typed text; previous when the text is no number.
     */
    public double parseValue(CharSequence caption, double previous) {
        try {
            return Double.parseDouble(caption.toString().trim());
        } catch (NumberFormatException e) {
            return previous;
        }
    }

    @Override
    public String format(double value) {
        return m_format != null ? m_format.format(value) : formatWithStep(value, getStep(), true);
    }

    static int decimalsOf(Double step) {
        if (step == null || step <= 0) {
            return 2;
        }
        BigDecimal d = BigDecimal.valueOf(step).stripTrailingZeros();
        return Math.max(0, d.scale());
    }

    static String formatWithStep(double value, Double step, boolean allowsFraction) {
        int decimals = allowsFraction ? decimalsOf(step) : 0;
        return BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * prev plus one increment; with rounded, the result is put on the increment grid.
     */
    public static String formatUp(double prev, Double increment, boolean allowsFraction, boolean rounded) {
        double step = increment != null && increment > 0 ? increment : 1;
        double next = prev + step;
        if (rounded) {
            next = Math.floor(next / step + 1e-9) * step;
        }
        return formatWithStep(next, step, allowsFraction);
    }

    /**
     * prev minus one increment, not below 0.
     */
    public static String formatDown(double prev, Double increment, boolean allowsFraction, boolean rounded) {
        double step = increment != null && increment > 0 ? increment : 1;
        double next = prev - step;
        if (rounded) {
            next = Math.ceil(next / step - 1e-9) * step;
        }
        return formatWithStep(Math.max(0, next), step, allowsFraction);
    }

    /**
     * Typed text with as many decimals as step has (more typed decimals are cut); text that is
     * no number is returned as typed.
     */
    public static String formatInput(String text, Double step, DecimalFormat format) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        try {
            double v = Double.parseDouble(t);
            if (format != null) {
                return format.format(v);
            }
            int decimals = decimalsOf(step);
            int dot = t.indexOf('.');
            if (dot >= 0 && t.length() - dot - 1 > decimals) {
                return decimals == 0 ? t.substring(0, dot) : t.substring(0, dot + 1 + decimals);
            }
            return t;
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
