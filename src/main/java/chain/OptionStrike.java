package chain;

/** One strike of an expiration: the call and put contracts at it (conid@exchange, empty when none). */
public class OptionStrike {
    private final double m_strike;
    private final String m_callConidEx;
    private final String m_putConidEx;

    public OptionStrike(double strike, String callConidEx, String putConidEx) {
        m_strike = strike;
        m_callConidEx = callConidEx == null ? "" : callConidEx;
        m_putConidEx = putConidEx == null ? "" : putConidEx;
    }

    public Number strikeNum() {
        return m_strike;
    }

    /** The strike as text, without trailing zeros (105, 102.5). */
    public String strike() {
        return java.math.BigDecimal.valueOf(m_strike).stripTrailingZeros().toPlainString();
    }

    public String callConidEx() {
        return m_callConidEx;
    }

    public String putConidEx() {
        return m_putConidEx;
    }

    @Override
    public String toString() {
        return "OptionStrike[" + m_strike + " C=" + m_callConidEx + " P=" + m_putConidEx + "]";
    }
}
