package contract;

import org.json.JSONObject;

/**
 * One contract of a contract search result (35=CS reply entry): its conid@exchange, symbol, sec
 * type, description and, for a combo, its legs ("conid/ratio;conid/ratio"). A contract picked as a
 * combo leg carries the leg's ratio and action (BUY/SELL) set by the screen that picked it.
 */
public class Contract {
    private final String m_conidEx;
    private final String m_symbol;
    private final String m_secType;
    private final String m_description;
    private final String m_exchange;
    private final String m_currency;
    private final String m_comboLegs;
    private int m_legRatio = 1;
    private String m_legAction;

    public Contract(String conidEx, String symbol, String secType, String description, String exchange,
            String currency, String comboLegs) {
        m_conidEx = conidEx;
        m_symbol = symbol;
        m_secType = secType;
        m_description = description;
        m_exchange = exchange;
        m_currency = currency;
        m_comboLegs = comboLegs;
    }

    /** A 35=CS reply entry: {"conidEx","symbol","secType","description","exchange","currency","comboLegs"}. */
    public static Contract fromJson(JSONObject o) {
        return new Contract(o.optString("conidEx", null), o.optString("symbol", null), o.optString("secType", null),
                o.optString("description", null), o.optString("exchange", null), o.optString("currency", null),
                o.optString("comboLegs", null));
    }

    public String conidEx() {
        return m_conidEx;
    }

    public String symbol() {
        return m_symbol;
    }

    public String secType() {
        return m_secType;
    }

    public String description() {
        return m_description;
    }

    public String exchange() {
        return m_exchange;
    }

    public String currency() {
        return m_currency;
    }

    public String comboLegs() {
        return m_comboLegs;
    }

    public void setLegInfo(int legRatio, String legAction) {
        m_legRatio = legRatio;
        m_legAction = legAction;
    }

    public int legRatio() {
        return m_legRatio;
    }

    public String legAction() {
        return m_legAction;
    }

    @Override
    public String toString() {
        return m_symbol + " " + m_secType + " " + m_conidEx;
    }
}
