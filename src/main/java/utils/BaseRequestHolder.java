/*
 * An immutable pair whose equality and hash combine both values with null-tolerant Objects
 * methods, so holders work as map keys or set entries when the held values do.
 */
package utils;

import java.util.Objects;

/** Two values held together (a request key and its processor, a cached key and its result ...). */
public class BaseRequestHolder<A, B> {

    private final A m_first;
    private final B m_second;

    public BaseRequestHolder(A first, B second) {
        m_first = first;
        m_second = second;
    }

    public A getFirst() {
        return m_first;
    }

    public B getSecond() {
        return m_second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments play no part: a holder of ("a", 1) equals any other holder of ("a", 1).
        return o instanceof BaseRequestHolder && Objects.equals(m_first, ((BaseRequestHolder<?, ?>) o).m_first)
                && Objects.equals(m_second, ((BaseRequestHolder<?, ?>) o).m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        // A pair of "id" and null prints as "(id, null)".
        return "(" + m_first + ", " + m_second + ")";
    }
}
