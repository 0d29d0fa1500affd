package cylerel.shared.persistent;

/** Fixed sections of the contract-details screen that are not user-configurable. */
public enum SectionDescriptor {
    MARKET_DATA("marketdata", cylerel.app.R.string.MARKET_DATA),
    COMBO_LEGS("combolegs", cylerel.app.R.string.LEGS_HEADER);

    private final String m_id;
    private final int m_titleRes;

    SectionDescriptor(String id, int titleRes) {
        m_id = id;
        m_titleRes = titleRes;
    }

    /** The section's title as shown. */
    public String title() {
        return strings.ResourceStrings.getString(m_titleRes);
    }

    public String id() {
        return m_id;
    }
}
