package cylerel.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cylerel.app.R;
import strings.ResourceStrings;
import util.StringUtils;

/**
 * A choice of the option chain's settings: a section (STRIKES, TIME_PERIOD, DISPLAY,
 * TRADING_CLASS) and one value of it. STRIKES and TIME_PERIOD have fixed choices; DISPLAY shows
 * calls, puts or both; a trading class is whatever the server lists, so any value is a choice.
 * The chosen values are stored as text: STRIKES in the user's settings map, the others per
 * contract (AppSettings.getParamsFor(conidEx)).
 */
public final class ChainSettingsRowData {

    public static final String STRIKES = "STRIKES";
    public static final String TIME_PERIOD = "TIME_PERIOD";
    public static final String DISPLAY = "DISPLAY";
    public static final String TRADING_CLASS = "TRADING_CLASS";
    public static final String ALL = "ALL";

    private static final List<ChainSettingsRowData> FIXED = Collections.unmodifiableList(Arrays.asList(
            new ChainSettingsRowData(STRIKES, "5", null),
            new ChainSettingsRowData(STRIKES, "10", null),
            new ChainSettingsRowData(STRIKES, "20", null),
            new ChainSettingsRowData(STRIKES, "30", null),
            new ChainSettingsRowData(STRIKES, ALL, null),
            new ChainSettingsRowData(TIME_PERIOD, "2W", null),
            new ChainSettingsRowData(TIME_PERIOD, "1M", null),
            new ChainSettingsRowData(TIME_PERIOD, "3M", null),
            new ChainSettingsRowData(TIME_PERIOD, "6M", null),
            new ChainSettingsRowData(TIME_PERIOD, ALL, null),
            new ChainSettingsRowData(DISPLAY, "CP", null),
            new ChainSettingsRowData(DISPLAY, "C", null),
            new ChainSettingsRowData(DISPLAY, "P", null)));

    private final String m_section;
    private final String m_id;
    private final String m_label;

    private ChainSettingsRowData(String section, String id, String label) {
        m_section = section;
        m_id = id;
        m_label = label;
    }

    /** The choice of that section with that value; null for an unknown value (any value for TRADING_CLASS). */
    public static ChainSettingsRowData findById(String section, String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        if (TRADING_CLASS.equals(section)) {
            return new ChainSettingsRowData(section, id, id);
        }
        for (ChainSettingsRowData row : FIXED) {
            if (row.m_section.equals(section) && row.m_id.equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** The fixed choices of a section, in display order (none for TRADING_CLASS). */
    public static List<ChainSettingsRowData> rowsOf(String section) {
        List<ChainSettingsRowData> rows = new ArrayList<>();
        for (ChainSettingsRowData row : FIXED) {
            if (row.m_section.equals(section)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public String section() {
        return m_section;
    }

    public String id() {
        return m_id;
    }

    /** The section's title. */
    public static String sectionTitle(String section) {
        switch (section) {
            case STRIKES: return ResourceStrings.getString(R.string.chain_settings_strikes);
            case TIME_PERIOD: return ResourceStrings.getString(R.string.chain_settings_time_period);
            case DISPLAY: return ResourceStrings.getString(R.string.chain_settings_display);
            case TRADING_CLASS: return ResourceStrings.getString(R.string.chain_settings_trading_class);
            default: return section;
        }
    }

    /** The choice as the settings list shows it. */
    public String label() {
        if (m_label != null) {
            return m_label;
        }
        if (ALL.equals(m_id)) {
            return ResourceStrings.getString(R.string.chain_settings_all);
        }
        switch (m_section) {
            case TIME_PERIOD:
                String count = m_id.substring(0, m_id.length() - 1);
                return ResourceStrings.format(m_id.endsWith("W") ? R.string.chain_settings_weeks : R.string.chain_settings_months, count);
            case DISPLAY:
                return "C".equals(m_id) ? ResourceStrings.getString(R.string.option_chain_calls)
                        : "P".equals(m_id) ? ResourceStrings.getString(R.string.option_chain_puts)
                        : ResourceStrings.getString(R.string.chain_settings_calls_puts);
            default:
                return m_id;
        }
    }

    /** The text of the option chain's menu item for this choice: "<section>: <choice>". */
    public String ellipsisMenuValue() {
        return ResourceStrings.format(R.string.chain_settings_menu_value, sectionTitle(m_section), label());
    }
}
