package fyidata;

import java.util.Objects;

/**
 * A configurable property of an FYI type (e.g. a threshold), by its server code.
 */
public final class FyiPropertyKey {
    private final String m_code;

    public FyiPropertyKey(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FyiPropertyKey && Objects.equals(m_code, ((FyiPropertyKey) o).m_code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_code);
    }

    @Override
    public String toString() {
        return m_code;
    }
}
