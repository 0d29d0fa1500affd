package chain;

import java.util.Objects;

/** One expiration of an option chain: its date (yyyyMMdd) and whether it is a regular (monthly) one. */
public class OptionExpiration {
    private final String m_date;
    private final boolean m_regular;

    public OptionExpiration(String date, boolean regular) {
        m_date = date;
        m_regular = regular;
    }

    public String date() {
        return m_date;
    }

    /** False for weeklies and other non-standard expirations. */
    public boolean isRegular() {
        return m_regular;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptionExpiration && Objects.equals(m_date, ((OptionExpiration) o).m_date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_date);
    }

    @Override
    public String toString() {
        return m_date + (m_regular ? "" : "w");
    }
}
