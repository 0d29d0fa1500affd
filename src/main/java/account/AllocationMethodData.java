package account;

/** The allocation method of an advisor's allocation account (Account.getAllocationData). */
public class AllocationMethodData {
    private final AllocationMethods m_method;

    public AllocationMethodData(AllocationMethods method) {
        m_method = method;
    }

    public AllocationMethods getMethod() {
        return m_method;
    }
}
