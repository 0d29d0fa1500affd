package bulletin;

import java.util.Objects;

/** The id of a server bulletin (as stored: its text; empty for none). */
public final class BulletinId {

    private final String m_id;

    /** From the stored text; null means no bulletin. */
    public BulletinId(String serialized) {
        m_id = serialized == null ? "" : serialized;
    }

    public String serialize() {
        return m_id;
    }

    public boolean isEmpty() {
        return m_id.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BulletinId && Objects.equals(m_id, ((BulletinId) o).m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_id;
    }
}
