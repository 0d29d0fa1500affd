package portfolio;

import org.json.JSONObject;

import control.Record;
import fields.FieldIds;

/**
 * One position of the portfolio: what the portfolio reply sent for it (a JSON object, wire-format
 * rule: results in JSON_DATA; keys "conidEx", "symbol", "secType", "currency", "chartPeriods") and
 * the market-data record of its contract, which keeps its prices current.
 */
public class PortfolioPosition implements Position {
    private static final String FOREX_SEC_TYPE = "CASH";

    private final Record m_record;
    private final JSONObject m_json;

    public PortfolioPosition(Record record, JSONObject json) {
        m_record = record;
        m_json = json != null ? json : new JSONObject();
    }

    private String text(String key) {
        Object v = m_json.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    /** The market-data record of the position's contract. */
    public Record getContract() {
        return m_record;
    }

    private String field(String key, int recordField) {
        String v = text(key);
        return v != null ? v : m_record.getString(recordField);
    }

    /** The contract as a conid-exchange string. */
    public String getConid() {
        String v = text("conidEx");
        return v != null ? v : m_record.conidExch();
    }

    @Override
    public String getSymbol() {
        return field("symbol", FieldIds.SYMBOL);
    }

    public String symbol() {
        return getSymbol();
    }

    public String getLocalSymbol() {
        return m_record.localSymbol();
    }

    public String getSecType() {
        return field("secType", FieldIds.SEC_TYPE);
    }

    public String currency() {
        return field("currency", FieldIds.CURRENCY);
    }

    /** The position size as the server formats it. */
    public String getPositionSize() {
        return m_record.position();
    }

    public String getLastPrice() {
        return m_record.getLastPrice();
    }

    public String getLastSize() {
        return m_record.getLastSize();
    }

    /** The direction of the last price change: 1 up, -1 down, 0 unchanged or unknown. */
    public int getTrend() {
        String change = m_record.getChangeText();
        if (change == null || change.trim().isEmpty()) {
            return 0;
        }
        try {
            double v = Double.parseDouble(change.replace(",", "").replace("+", "").trim());
            return v > 0 ? 1 : v < 0 ? -1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text shown when the position's cell is opened (the extended description). */
    public String getDetails() {
        return m_record.getString(FieldIds.ADDITIONAL_INFO);
    }

    /** The chart periods the contract offers, as the server lists them. */
    public String getChartPeriods() {
        return text("chartPeriods");
    }

    public String getRelevantTickers() {
        return m_record.getString(FieldIds.RELEVANT_TICKERS);
    }

    public Boolean getImpactEligible() {
        return m_record.getImpactEligible();
    }

    /** An option-like position (option, futures option, warrant) that has an underlying. */
    public boolean isOptionPosition() {
        String secType = getSecType();
        return "OPT".equals(secType) || "FOP".equals(secType) || "WAR".equals(secType);
    }

    /** A currency (cash) position, which is converted rather than traded. */
    public boolean isConvertible() {
        return FOREX_SEC_TYPE.equals(getSecType());
    }

    public boolean isTradable() {
        return m_record.canTrade();
    }

    /** The position may not be changed from this device (read-only contract). */
    public boolean isLocked() {
        return Boolean.TRUE.equals(m_record.readOnly());
    }


    @Override
    public String toString() {
        return "PortfolioPosition[" + getConid() + " " + getSymbol() + " " + getPositionSize() + "]";
    }
}
