/*
 * An immutable triple, compared and hashed by all three values, with nulls allowed in any position
 * and equal to each other. Used like the pair holder, as a combined key or result.
 */
package utils;

import java.util.Objects;

/** Three values held together. */
public class BaseValueHolder {

    private final Object m_first;
    private final Object m_second;
    private final Object m_third;

    public BaseValueHolder(Object first, Object second, Object third) {
        m_first = first;
        m_second = second;
        m_third = third;
    }

    public Object getFirst() {
        return m_first;
    }

    public Object getSecond() {
        return m_second;
    }

    public Object getThird() {
        return m_third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseValueHolder)) {
            return false;
        }
        BaseValueHolder h = (BaseValueHolder) o;
        // Every position must match; (1, null, "x") equals (1, null, "x") but not (1, 2, "x").
        return Objects.equals(m_first, h.m_first) && Objects.equals(m_second, h.m_second) && Objects.equals(m_third, h.m_third);
    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals, so equal holders share a hash.
        return Objects.hash(m_first, m_second, m_third);
    }

    @Override
    public String toString() {
        // The values 1, null and "x" print as "(1, null, x)".
        return "(" + m_first + ", " + m_second + ", " + m_third + ")";
    }
}
