package cylerel.shared.ui.component;

import android.view.ViewGroup;

/**
 * A wheel panel for a number: an item wheel of the values around the current one, step apart,
 * within minimum and maximum. Stepping rules for quantities are the static stepUp/stepDown.
 */
public abstract class BaseWheel extends PriceBase implements WheelAdapter {
    public static final int HALF_SPAN = 50;

    private double m_value;
    private double m_step;
    private double m_minimum = 0;
    private double m_maximum = Double.MAX_VALUE;
    private int m_currentIndex = HALF_SPAN;
    private ItemWheelView m_wheel;

    protected BaseWheel(ViewGroup container, double step) {
        super(container);
        m_step = step > 0 ? step : 1;
    }

    /**
     * The next multiple of lotSize above faceValue (one step of step when faceValue already is a
     * multiple).
     */
    public static double stepUp(int faceValue, int lotSize, int step) {
        int lot = Math.max(1, lotSize);
        int rounded = (faceValue / lot) * lot;
        return rounded + Math.max(1, step);
    }

    /**
     * The previous multiple of lotSize below faceValue, never below 0 (never below one lot when
     * fractions are not allowed and faceValue was positive).
     */
    public static double stepDown(int faceValue, int lotSize, int step, boolean allowsFraction) {
        int lot = Math.max(1, lotSize);
        int rounded = ((faceValue + lot - 1) / lot) * lot;
        int result = rounded - Math.max(1, step);
        if (result <= 0) {
            return allowsFraction || faceValue <= 0 ? 0 : lot;
        }
        return result;
    }

    public double getStep() {
        return m_step;
    }

    public void setMinimum(double minimum) {
        m_minimum = minimum;
    }

    public void setMaximum(double maximum) {
        m_maximum = maximum;
    }

    public void setValue(double value) {
        m_value = Math.max(m_minimum, Math.min(m_maximum, value));
        m_currentIndex = HALF_SPAN;
        refresh();
    }

    @Override
    public Object getValue() {
        return valueAt(m_currentIndex);
    }

    public double valueAt(int index) {
        double v = m_value + (index - HALF_SPAN) * m_step;
        return Math.max(m_minimum, Math.min(m_maximum, v));
    }

    public abstract String format(double value);

    /**
     * Shows the current values on the wheel (made on first use).
     */
    public void refresh() {
        if (getContainer() == null) {
            return;
        }
        if (m_wheel == null) {
            m_wheel = new ItemWheelView(getContainer(), null, format(m_value));
            m_wheel.rebuildItems();
            m_wheel.setAdapter(this);
            getContainer().addView(m_wheel);
        } else {
            m_wheel.setAdapter(this);
        }
    }

    // WheelAdapter

    @Override
    public int getItemsCount() {
        return 2 * HALF_SPAN + 1;
    }

    @Override
    public String getItem(int index) {
        return format(valueAt(index));
    }

    @Override
    public int getCurrentIndex() {
        return m_currentIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        m_currentIndex = Math.max(0, Math.min(getItemsCount() - 1, index));
    }

    @Override
    public int getMaxTextLength() {
        return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
    }
}
