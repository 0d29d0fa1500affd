package futures;

import java.util.Date;

/**
 * A future spread: its own description (may be empty) and, for each leg (left and right), the
 * contract month text and the expiration.
 */
public class FutureContract {
    private final String m_description;
    private final String m_lDesc;
    private final Date m_lExpiration;
    private final String m_rDesc;
    private final Date m_rExpiration;

    public FutureContract(String description, String lDesc, Date lExpiration, String rDesc, Date rExpiration) {
        m_description = description;
        m_lDesc = lDesc;
        m_lExpiration = lExpiration;
        m_rDesc = rDesc;
        m_rExpiration = rExpiration;
    }

    public String description() {
        return m_description;
    }

    public String lDesc() {
        return m_lDesc;
    }

    public Date lExpiration() {
        return m_lExpiration;
    }

    public String rDesc() {
        return m_rDesc;
    }

    public Date rExpiration() {
        return m_rExpiration;
    }
}
