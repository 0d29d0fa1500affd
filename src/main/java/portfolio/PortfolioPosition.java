package portfolio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import control.Record;
import fields.AccountFields;
import fields.FieldIds;
import messages.FieldContainer;

/**
 * One position of the portfolio: the fields the portfolio reply sent for it (by AccountFields tag)
 * and the market-data record of its contract, which keeps its prices current.
 */
public class PortfolioPosition implements FieldContainer {
    private static final String FOREX_SEC_TYPE = "CASH";

    private final Record m_record;
    private final Map<Integer, List<String>> m_fields = new HashMap<>();

    public PortfolioPosition(Record record, Map<Integer, List<String>> fields) {
        m_record = record;
        if (fields != null) {
            m_fields.putAll(fields);
        }
    }

    @Override
    public List<String> getValues(int tag) {
        return m_fields.get(tag);
    }

    /** The market-data record of the position's contract. */
    public Record getContract() {
        return m_record;
    }

    private String field(AccountFields.NumericTag tag, int recordField) {
        String v = getValue(tag.getTag());
        return v != null ? v : m_record.getString(recordField);
    }

    /** The contract as a conid-exchange string. */
    public String getConid() {
        String v = getValue(AccountFields.CONIDEX.getTag());
        return v != null ? v : m_record.conidExch();
    }

    public String getSymbol() {
        return field(AccountFields.SYMBOL, FieldIds.SYMBOL);
    }

    public String symbol() {
        return getSymbol();
    }

    public String getLocalSymbol() {
        return m_record.localSymbol();
    }

    public String getSecType() {
        return field(AccountFields.SEC_TYPE, FieldIds.SEC_TYPE);
    }

    public String currency() {
        return field(AccountFields.CURRENCY, FieldIds.CURRENCY);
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
        return getValue(AccountFields.AVAIL_CHART_PERIODS.getTag());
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
