/*
 * Holds two objects, either of which may be null, with value equality: equals compares both
 * members through Objects.equals and hashCode hashes the same two, so pairs can serve as map or
 * set keys.
 */
package utils;

import java.util.Objects;

/** Two values belonging together. */
public class ValuePair {

    private final Object m_first;
    private final Object m_second;

    public ValuePair(Object first, Object second) {
        m_first = first;
        m_second = second;
    }

    public Object first() {
        return m_first;
    }

    public Object second() {
        return m_second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValuePair && Objects.equals(m_first, ((ValuePair) o).m_first) && Objects.equals(m_second, ((ValuePair) o).m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        // A null member prints as null, e.g. "(a, null)".
        return "(" + m_first + ", " + m_second + ")";
    }
}
