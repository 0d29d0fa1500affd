package wizard;

import app.contract.ConidExchange;

/**
 * What the options wizard opens on: the underlying contract ("conid" or "conid@exchange"), the sec
 * type of the legs it proposes (options by default) and the underlying's symbol when known.
 */
public class OptionWizardParams {
    public static final String DEFAULT_LEG_SEC_TYPE = "OPT";

    private final String m_conidExchange;
    private final String m_legSecType;
    private final String m_symbol;

    public OptionWizardParams(String conidExchange) {
        this(conidExchange, null, null);
    }

    public OptionWizardParams(String conidExchange, String legSecType, String symbol) {
        m_conidExchange = conidExchange;
        m_legSecType = legSecType != null ? legSecType : DEFAULT_LEG_SEC_TYPE;
        m_symbol = symbol;
    }

    public String getConidExchange() {
        return m_conidExchange;
    }

    /** The conid part of the underlying, e.g. "265598" of "265598@SMART". */
    public String conid() {
        if (m_conidExchange == null) {
            return null;
        }
        int at = m_conidExchange.indexOf(ConidExchange.SEPARATOR);
        return at < 0 ? m_conidExchange : m_conidExchange.substring(0, at);
    }

    public String getLegSecType() {
        return m_legSecType;
    }

    public String getSymbol() {
        return m_symbol;
    }

    @Override
    public String toString() {
        return "OptionWizardParams[" + m_conidExchange + " " + m_legSecType + (m_symbol != null ? " " + m_symbol : "") + "]";
    }
}
