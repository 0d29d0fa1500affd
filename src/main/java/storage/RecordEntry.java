package storage;

/**
 * One stored contract record: its key, the contract's conid-exchange code.
 */
public class RecordEntry {
    private final String m_key;

    public RecordEntry(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    @Override
    public String toString() {
        return "RecordEntry[" + m_key + "]";
    }
}
