package orders;

import java.util.Collections;
import java.util.List;

import cylerel.shared.persistent.PersistentConfig;

/**
 * Which orders the live orders list asks for by status: all of today's orders, or only the working
 * ones. The request sends the type's flags (OrderMessage: FLAGS); the choice is kept in the
 * settings under LIVE_ORDER_STATUS_FILTER.
 */
public enum LiveOrderStatusFilterFlagType {
    ALL(Collections.emptyList()),
    WORKING_ONLY(Collections.singletonList("W"));

    public static final String SETTING_KEY = "LIVE_ORDER_STATUS_FILTER";

    private final List<String> m_flags;

    LiveOrderStatusFilterFlagType(List<String> flags) {
        m_flags = flags;
    }

    /** The flags the orders request sends for this type. */
    public List<String> flagsHolder() {
        return m_flags;
    }

    public static LiveOrderStatusFilterFlagType defaultType() {
        return ALL;
    }

    /** The type kept in the settings; the default when none (or an unknown one) is kept. */
    public static LiveOrderStatusFilterFlagType getBySharedPref() {
        PersistentConfig config = PersistentConfig.instance;
        String name = config != null ? config.getStringOrDefault(SETTING_KEY, null) : null;
        if (name != null) {
            for (LiveOrderStatusFilterFlagType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return defaultType();
    }
}
