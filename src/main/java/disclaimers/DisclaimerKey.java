/*
 * Value object that identifies a disclaimer by its type and id. Equality and hash both use that
 * pair, and nulls compare without error, so keys work in maps and sets.
 */
package disclaimers;

import java.util.Objects;

/**
 * Identifies a disclaimer: its type and id as the FYI server sends them.
 */
public final class DisclaimerKey {
    private final String m_type;
    private final String m_id;

    public DisclaimerKey(String type, String id) {
        m_type = type;
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DisclaimerKey)) {
            return false;
        }
        DisclaimerKey other = (DisclaimerKey) o;
        return Objects.equals(m_type, other.m_type) && Objects.equals(m_id, other.m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_type, m_id);
    }

    @Override
    public String toString() {
        // Renders as type:id, and a null part prints as null.
        return m_type + ":" + m_id;
    }
}
