package alertconditions;

import java.io.Serializable;

/**
 * One condition of an alert as the alert editor takes it: its category (ConditionType code), the
 * contract it watches ("conid@exchange"), the source text it was made from and where it was
 * requested from (origin).
 */
public class ConditionData implements Serializable {
    private final String m_category;
    private final String m_symbol;
    private final String m_source;
    private final String m_origin;

    protected ConditionData(AlertBuilder builder) {
        m_category = builder.m_category;
        m_symbol = builder.m_symbol;
        m_source = builder.m_source;
        m_origin = builder.m_origin;
    }

    @Override
    public String toString() {
        return "ConditionData[" + m_category + " " + m_symbol + " source=" + m_source + " origin=" + m_origin + "]";
    }

    /** Collects the values of a condition before it is made. */
    public static class AlertBuilder {
        private String m_category;
        private String m_symbol;
        private String m_source;
        private String m_origin;

        public AlertBuilder setCategory(String category) {
            m_category = category;
            return this;
        }

        public AlertBuilder setSymbol(String symbol) {
            m_symbol = symbol;
            return this;
        }

        public AlertBuilder setSource(String source) {
            m_source = source;
            return this;
        }

        public AlertBuilder setOrigin(String origin) {
            m_origin = origin;
            return this;
        }
    }
}
