package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The portfolio columns an expanded row shows (by column code), tagged with the platform they are
 * for; NONE when the portfolio columns are off.
 */
public class PortfolioColumnSet {
    public static final PortfolioColumnSet NONE = new PortfolioColumnSet(new String[0]);

    private final List<String> m_codes;
    private volatile String m_tag;

    public PortfolioColumnSet(String[] codes) {
        m_codes = Collections.unmodifiableList(Arrays.asList(codes.clone()));
    }

    public List<String> codes() {
        return m_codes;
    }

    public void setTag(String tag) {
        m_tag = tag;
    }

    public String tag() {
        return m_tag;
    }
}
