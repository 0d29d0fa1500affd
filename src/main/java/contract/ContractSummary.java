package contract;

/**
 * One sec-type entry of a contract search result group: the sec type offered for the underlying
 * ("STK", "OPT", "FUT" ...) and the code of the group it is listed in (ContractGroup: PRIMARY for
 * the underlying's own listing, else the derivative group).
 */
public class ContractSummary {
    private final String m_secType;
    private final String m_groupCode;

    public ContractSummary(String secType, String groupCode) {
        m_secType = secType;
        m_groupCode = groupCode;
    }

    public String secType() {
        return m_secType;
    }

    public String groupCode() {
        return m_groupCode;
    }

    @Override
    public String toString() {
        return m_secType + "/" + m_groupCode;
    }
}
