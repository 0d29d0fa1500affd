package cylerel.shared.persistent;

/** Fixed sections of the contract-details screen that are not user-configurable. */
public enum SectionDescriptor {
    MARKET_DATA("marketdata"),
    COMBO_LEGS("combolegs");

    private final String m_id;

    SectionDescriptor(String id) {
        m_id = id;
    }

    public String id() {
        return m_id;
    }
}
