package details;

/**
 * The details of a row's contract: the details text the server sent for its record (null until
 * the record has it) and the contract's sec type.
 */
public class RecordDetails {
    private final String m_details;
    private final String m_secType;

    public RecordDetails(String details, String secType) {
        m_details = details;
        m_secType = secType;
    }

    public String details() {
        return m_details;
    }

    public String secType() {
        return m_secType;
    }
}
