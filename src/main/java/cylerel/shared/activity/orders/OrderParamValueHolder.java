package cylerel.shared.activity.orders;

import java.util.Objects;

/**
 * The value of one order-ticket editor (an account, order type, time-in-force spec, market hours
 * or a number), wrapped so that "no value" can be held and compared like any other value.
 */
public class OrderParamValueHolder {
    private final Object m_value;

    public OrderParamValueHolder(Object value) {
        m_value = value;
    }

    public Object value() {
        return m_value;
    }

    public Object getValue() {
        return m_value;
    }

    public Object getHeldValue() {
        return m_value;
    }

    /** The held time-in-force spec (OrderSpec) of a TIF editor's value. */
    public Object getSpec() {
        return m_value;
    }

    public static boolean isEmptyHolder(OrderParamValueHolder holder) {
        return holder == null || holder.m_value == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderParamValueHolder)) {
            return false;
        }
        return Objects.equals(m_value, ((OrderParamValueHolder) o).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_value);
    }

    @Override
    public String toString() {
        return m_value != null ? m_value.toString() : "";
    }
}
