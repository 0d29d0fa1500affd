package quotes;

import conid.ConidKey;
import control.ContractInfo;
import control.Record;
import model.BaseColumnModel;
import model.TableRow;
import utils.LogUtils;

/**
 * A row of a quotes table (a table row, as its market-data cells bind it): one contract (its
 * ConidKey, and the record streaming its quotes), or the blank "add" row (no contract). Whether
 * the row is in the subscribed frame of the list (marketDataVisible) is null until the list has
 * placed it. The static log methods are the quotes tables' own log (events of the rows' market
 * data subscriptions).
 */
public class QuotesRow extends BaseColumnModel implements TableRow {
    private static volatile boolean s_debug;

    private final ConidKey m_key;
    private Boolean m_marketDataVisible;

    public QuotesRow(ConidKey key) {
        m_key = key;
    }

    public ConidKey conidKey() {
        return m_key;
    }

    /** The add row has no contract. */
    public boolean isAddRow() {
        return m_key == null;
    }

    private boolean m_expanded;

    /** A contract row opens below itself (its chart and details); the add row does not. */
    public boolean isExpandable() {
        return !isAddRow();
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded && isExpandable();
    }

    public ContractInfo record() {
        return m_key != null ? m_key.record() : null;
    }

    private contractdetails.ContractDetailsData m_details;

    /** The row's name: its contract's conid-exchange (null for the add row). */
    @Override
    public String getSummary() {
        return m_key != null ? m_key.conidEx() : null;
    }

    /** The details of the row's contract (the same object each time); loaded once its record is known. */
    public contractdetails.ContractDetailsData getContractDetailsData() {
        if (m_details == null) {
            m_details = new contractdetails.ContractDetailsData(m_key);
        }
        ContractInfo record = record();
        if (!m_details.isLoaded() && record != null) {
            m_details.setConId(record.getConId());
        }
        return m_details;
    }

    public Record quoteRecord() {
        ContractInfo record = record();
        return record instanceof Record ? (Record) record : null;
    }

    public Record getRecord() {
        return quoteRecord();
    }

    public Boolean marketDataVisible() {
        return m_marketDataVisible;
    }

    public void setMarketDataVisible(boolean visible) {
        m_marketDataVisible = visible;
    }

    public static void setDebug(boolean debug) {
        s_debug = debug;
    }

    public static void log(String message) {
        LogUtils.logInfo("Quotes: " + message);
    }

    /** Logged only while the quotes debug log is on. */
    public static void debugLog(String message) {
        if (s_debug) {
            log(message);
        }
    }

    public static void logEvent(String message) {
        LogUtils.logWithFlag("Quotes event: " + message, true);
    }

    public static void logWarning(String message) {
        LogUtils.logWarning("Quotes: " + message);
    }
}
