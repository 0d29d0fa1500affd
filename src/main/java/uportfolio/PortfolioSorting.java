package uportfolio;

/**
 * How the portfolio positions are sorted: by a sort key, which is a column id (the instrument, the
 * unrealized P&amp;L, or any web column's sort key). The key is also the code name stored in the
 * settings.
 */
public final class PortfolioSorting {
    public static final PortfolioSorting INSTRUMENT = new PortfolioSorting("INSTRUMENT");
    public static final PortfolioSorting UNREALIZED_PL = new PortfolioSorting("UNREALIZED_PL");

    private final String m_key;

    private PortfolioSorting(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public String codeName() {
        return m_key;
    }

    /** The sorting by the given sort key: a known one, or a sorting by that web column. */
    public static PortfolioSorting fromKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (INSTRUMENT.m_key.equals(key)) {
            return INSTRUMENT;
        }
        if (UNREALIZED_PL.m_key.equals(key)) {
            return UNREALIZED_PL;
        }
        return new PortfolioSorting(key);
    }

    /** The sorting stored under the code name, or by instrument when none is stored. */
    public static PortfolioSorting fromCodeName(String codeName) {
        return fromCode(fromKey(codeName));
    }

    /** The sorting to apply: the stored one, or by instrument when none is stored. */
    public static PortfolioSorting fromCode(PortfolioSorting stored) {
        return stored != null ? stored : INSTRUMENT;
    }

    /** The sorting as the web columns name it; sort keys are column ids already. */
    public static PortfolioSorting toWebSorting(PortfolioSorting sorting) {
        return fromCode(sorting);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortfolioSorting && m_key.equals(((PortfolioSorting) o).m_key);
    }

    @Override
    public int hashCode() {
        return m_key.hashCode();
    }

    @Override
    public String toString() {
        return m_key;
    }
}
