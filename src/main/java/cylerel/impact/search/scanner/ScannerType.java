/*
 * Defines the two scanner kinds, each with a display name, a filters code, an instruments code,
 * and string ids for a title and an action label. The getters return these constructor values
 * unchanged. getEntries returns a list built once from values(), in declaration order.
 */
package cylerel.impact.search.scanner;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import res.StringIds;

public enum ScannerType {
    STOCKS("Stocks", "SM", "SQ", StringIds.scanner_stocks_title, StringIds.scanner_stocks_action),
    ETFS("ETFS", "EM", "EQ", StringIds.scanner_etfs_title, StringIds.scanner_etfs_action);

    /**
     * Display name, which differs from the constant name, for example "Stocks" for STOCKS.
     */
    private final String m_name;
    private final String m_filtersFixId;
    private final String m_instrumentsFixId;
    private final int m_titleStringId;
    private final int m_actionStringId;

    ScannerType(String name, String filtersFixId, String instrumentsFixId, int titleStringId, int actionStringId) {
        this.m_name = name;
        this.m_filtersFixId = filtersFixId;
        this.m_instrumentsFixId = instrumentsFixId;
        this.m_titleStringId = titleStringId;
        this.m_actionStringId = actionStringId;
    }

    public final String getM_name() {
        return this.m_name;
    }

    public final String getM_filtersFixId() {
        return this.m_filtersFixId;
    }

    public final String getM_instrumentsFixId() {
        return this.m_instrumentsFixId;
    }

    public final int getM_titleStringId() {
        return this.m_titleStringId;
    }

    public final int getM_actionStringId() {
        return this.m_actionStringId;
    }

    public static EnumEntries<ScannerType> getEntries() {
        return ENTRIES;
    }

    /**
     * Created once at class initialization; getEntries hands out this same instance on every call.
     */
    private static final EnumEntries<ScannerType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
