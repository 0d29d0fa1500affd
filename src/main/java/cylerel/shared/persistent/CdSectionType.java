package cylerel.shared.persistent;

/** The kinds of contract-details section a section wrapper is built for, by id. */
public enum CdSectionType implements SectionInfo {
    RECORD_DETAILS("record"),
    RELATED_POSITIONS("relatedpositions"),
    SECTION_SUBSCRIPTION("subscription"),
    SECTION_CONTROLLER("controller"),
    LAST_HOT("lasthot");

    private final String m_id;

    CdSectionType(String id) {
        m_id = id;
    }

    @Override
    public String id() {
        return m_id;
    }

    /** The type with the id, null when none. */
    public static CdSectionType byId(String id) {
        for (CdSectionType t : values()) {
            if (t.m_id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String options() {
        return m_id;
    }

    @Override
    public String pageName() {
        return m_id;
    }

    @Override
    public WebDrivenInfo webDrivenInfo() {
        return new WebDrivenInfo(m_id, m_id + ".html", "");
    }
}
