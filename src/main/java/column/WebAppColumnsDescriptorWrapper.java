package column;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The column descriptions the web app supplies (field and bit names by id, the security types
 * whose market-data columns can be customised). None until install() is called with them.
 */
public class WebAppColumnsDescriptorWrapper {

    private static volatile WebAppColumnsDescriptorWrapper s_instance;

    private final Map<Integer, String> m_fieldNames = new HashMap<>();
    private final Map<Integer, String> m_bitNames = new HashMap<>();
    private final Set<String> m_supportedSecTypes = new HashSet<>();

    public WebAppColumnsDescriptorWrapper(Map<Integer, String> fieldNames, Map<Integer, String> bitNames, Set<String> supportedSecTypes) {
        if (fieldNames != null) {
            m_fieldNames.putAll(fieldNames);
        }
        if (bitNames != null) {
            m_bitNames.putAll(bitNames);
        }
        if (supportedSecTypes != null) {
            m_supportedSecTypes.addAll(supportedSecTypes);
        }
    }

    /** The descriptions in use, null before any were installed. */
    public static WebAppColumnsDescriptorWrapper getInstance() {
        return s_instance;
    }

    public static void install(WebAppColumnsDescriptorWrapper wrapper) {
        s_instance = wrapper;
    }

    public String getFieldName(int id) {
        return m_fieldNames.get(id);
    }

    public String getBitName(int id) {
        return m_bitNames.get(id);
    }

    /** Whether the market-data columns of the security type (by its text form) can be customised. */
    public static boolean isSupported(Object secType) {
        WebAppColumnsDescriptorWrapper w = s_instance;
        return w != null && secType != null && w.m_supportedSecTypes.contains(secType.toString());
    }
}
