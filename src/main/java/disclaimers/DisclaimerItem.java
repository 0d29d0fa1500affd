package disclaimers;

/**
 * A disclaimer the user must read before some FYI notifications open, and whether it was read.
 */
public class DisclaimerItem {
    private final DisclaimerKey m_key;
    private volatile boolean m_read;

    public DisclaimerItem(DisclaimerKey key, boolean read) {
        m_key = key;
        m_read = read;
    }

    public DisclaimerKey getKey() {
        return m_key;
    }

    public boolean isRead() {
        return m_read;
    }

    public void setRead(boolean read) {
        m_read = read;
    }
}
