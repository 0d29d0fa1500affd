package portfolio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The portfolio columns an expanded row shows (by column code), tagged with the platform they are
 * for; NONE when the portfolio columns are off. A screen may also collect the columns its parts
 * ask for into one set (add, clear).
 */
public class PortfolioColumnSet {
    public static final PortfolioColumnSet NONE = new PortfolioColumnSet(new String[0]);

    private final List<String> m_codes;
    private volatile String m_tag;

    public PortfolioColumnSet(String[] codes) {
        m_codes = new ArrayList<>(Arrays.asList(codes));
    }

    /** An empty set to collect columns into. */
    public PortfolioColumnSet() {
        this(new String[0]);
    }

    public List<String> codes() {
        return Collections.unmodifiableList(m_codes);
    }

    /** The other set's columns join this one (each once). */
    public void add(PortfolioColumnSet other) {
        if (other != null) {
            for (String code : other.m_codes) {
                if (!m_codes.contains(code)) {
                    m_codes.add(code);
                }
            }
        }
    }

    public void clear() {
        m_codes.clear();
    }

    /** The column codes in order, comma separated. */
    public String fieldsString() {
        return String.join(",", m_codes);
    }

    public void setTag(String tag) {
        m_tag = tag;
    }

    public String tag() {
        return m_tag;
    }
}
