package util;

import java.util.Objects;

/**
 * A pair of a number and a name: the index and summary of an expanded table row, or the port
 * and host of a server address. Equal when both parts are equal.
 */
public final class ExpandedRowKey {

    private final int m_number;
    private final String m_name;

    public ExpandedRowKey(int number, String name) {
        m_number = number;
        m_name = name;
    }

    public int getRowIndex() {
        return m_number;
    }

    public String getName() {
        return m_name;
    }

    public int getPort() {
        return m_number;
    }

    public String getHost() {
        return m_name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandedRowKey)) {
            return false;
        }
        ExpandedRowKey other = (ExpandedRowKey) o;
        return m_number == other.m_number && Objects.equals(m_name, other.m_name);
    }

    @Override
    public int hashCode() {
        return 31 * m_number + Objects.hashCode(m_name);
    }

    @Override
    public String toString() {
        return m_name + ":" + m_number;
    }
}
