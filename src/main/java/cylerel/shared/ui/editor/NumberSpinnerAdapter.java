package cylerel.shared.ui.editor;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numbers from min to max, step apart, with a fixed number of decimals. The drop-down offers the
 * numbers around the current one (CHOICES each side); any typed number in range is accepted.
 */
public class NumberSpinnerAdapter extends SpinnerEditorAdapter {
    public static final int CHOICES = 10;

    private final double m_min;
    private final double m_max;
    private final double m_step;
    private final int m_decimals;
    private double m_center;

    public NumberSpinnerAdapter(Context context, double min, double max, double step, int decimals) {
        super(context);
        m_min = min;
        m_max = max;
        m_step = step > 0 ? step : 1;
        m_decimals = Math.max(0, decimals);
        m_center = Math.max(min, Math.min(max, 0));
    }

    /**
     * The drop-down shows numbers around this one.
     */
    public void setCenter(double center) {
        m_center = Math.max(m_min, Math.min(m_max, center));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 2 * CHOICES + 1;
    }

    @Override
    public Double getItem(int position) {
        double v = m_center + (position - CHOICES) * m_step;
        return round(Math.max(m_min, Math.min(m_max, v)));
    }

    private double round(double v) {
        return BigDecimal.valueOf(v).setScale(m_decimals, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public Double parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            double v = Double.parseDouble(text.trim());
            return v < m_min || v > m_max ? null : round(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toText(Object value) {
        if (!(value instanceof Number)) {
            return super.toText(value);
        }
        return BigDecimal.valueOf(((Number) value).doubleValue()).setScale(m_decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
