package cylerel.shared.persistent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sections the user can show, hide and order on the contract-details screen; the key is how
 * a section is stored in the user's settings.
 */
public enum CdSection implements SectionInfo {
    DEFAULT("default", "Overview", false),
    QUOTE("quote", "Quote", true),
    CHART("chart", "Chart", true),
    POSITION("position", "Position", true),
    ORDERS("orders", "Orders", true),
    TRADES("trades", "Trades", true),
    NEWS("news", "News", true),
    OPTIONS("options", "Options", true),
    NOTES("notes", "Notes", true),
    CALENDAR("calendar", "Calendar", true),
    RELATED_POSITIONS("relatedpositions", "Related Positions", true);

    private final String m_key;
    private final String m_name;
    private final boolean m_configurable;

    CdSection(String key, String name, boolean configurable) {
        m_key = key;
        m_name = name;
        m_configurable = configurable;
    }

    public String getKey() {
        return m_key;
    }

    public String getId() {
        return m_key;
    }

    public String getName() {
        return m_name;
    }

    /** The user may hide or move it (the overview always stays first). */
    public boolean isConfigurable() {
        return m_configurable;
    }

    public boolean isAvailable() {
        return true;
    }

    /** The section with the key, null when none. */
    public static CdSection byKey(String key) {
        for (CdSection s : values()) {
            if (s.m_key.equals(key)) {
                return s;
            }
        }
        return null;
    }

    /** Every section, in the default order, shown. */
    public static Map<CdSection, Boolean> defaultSections() {
        Map<CdSection, Boolean> result = new LinkedHashMap<>();
        for (CdSection s : values()) {
            result.put(s, Boolean.TRUE);
        }
        return result;
    }

    @Override
    public String id() {
        return m_key;
    }

    @Override
    public String options() {
        return m_name;
    }

    @Override
    public String pageName() {
        return m_key;
    }

    @Override
    public WebDrivenInfo webDrivenInfo() {
        return new WebDrivenInfo(m_key, m_key + ".html", "");
    }
}
