package contractdetails;

import control.ContractInfo;
import fields.FieldIds;
import util.StringUtils;

/**
 * The names a contract's title is made of, read from its record: the secondary and tertiary
 * description lines, the underlying's name and description, the exchange and extra info.
 */
public class ContractDetailsHolder {
    private final ContractInfo m_record;

    public ContractDetailsHolder(ContractInfo record) {
        m_record = record;
    }

    /** The combo's legs text ("1 Buy ...<br>1 Sell ..."), as ComboLegsSection parses it. */
    public String comboLegs() {
        return m_record != null ? m_record.comboLegs() : null;
    }

    public String symbol() {
        return m_record != null ? m_record.symbol() : null;
    }

    public String secType() {
        return m_record != null ? m_record.secType() : null;
    }

    public String localSymbol() {
        return m_record != null ? m_record.localSymbol() : null;
    }

    public String expiry() {
        return m_record != null ? m_record.expiry() : null;
    }

    public String strike() {
        return m_record != null ? m_record.strike() : null;
    }

    public String right() {
        return m_record != null ? m_record.right() : null;
    }

    /**
     * The key of a contract: conid@listing exchange. The contract's fields (sec type, symbol,
     * expiry, strike, right) do not enter it while the conid is known; without a conid (0) they
     * name it: "SYMBOL SECTYPE EXPIRY STRIKE RIGHT@exchange".
     */
    public static app.contract.ConidExchange createConidEx(int conid, String secType, String listingExchange, String symbol,
            String expiry, String strike, String right) {
        if (conid > 0) {
            return new app.contract.ConidExchange(conid, listingExchange);
        }
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {symbol, secType, expiry, strike, right}) {
            if (StringUtils.isNotEmpty(part)) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part);
            }
        }
        return new app.contract.ConidExchange(name.toString(), listingExchange);
    }

    public String secondaryName() {
        return m_record.getString(FieldIds.CONTRACT_DESCRIPTION_1);
    }

    public String tertiaryName() {
        return m_record.getString(FieldIds.CONTRACT_DESCRIPTION_2);
    }

    public String underlyingName() {
        return m_record.getString(FieldIds.UNDERLYING);
    }

    public String underlyingDescription() {
        return m_record.getString(FieldIds.CONTRACT_DESCRIPTION_4);
    }

    public String exchange() {
        return m_record.getString(FieldIds.EXCHANGE);
    }

    public String extraInfo() {
        return m_record.getString(FieldIds.EXTENDED_INFO);
    }

    /** The contract is a combo (its key has legs). */
    public boolean isCombo() {
        return m_record != null && m_record.getConidExchange() != null && m_record.getConidExchange().isCombo();
    }

    /** The name the order ticket's title shows: the company name, else the symbol. */
    public String productName() {
        if (m_record == null) {
            return null;
        }
        return StringUtils.isNotEmpty(m_record.companyName()) ? m_record.companyName() : m_record.symbol();
    }

    /** The title of a record's contract (formatTitle of its symbol and names). */
    public static String title(ContractInfo record) {
        if (record == null) {
            return null;
        }
        ContractDetailsHolder h = new ContractDetailsHolder(record);
        return formatTitle(record.symbol(), record.secType(), h.underlyingName(), h.secondaryName(), h.tertiaryName(),
                h.exchange(), h.extraInfo()).toString();
    }

    /**
     * "SYMBOL secondary tertiary @EXCHANGE extra": the parts that are there, in that order. The
     * symbol falls back to the underlying's name; sec type and underlying name add nothing else.
     */
    public static CharSequence formatTitle(String symbol, String secType, String underlyingName, String secondary,
            String tertiary, String exchange, String extraInfo) {
        StringBuilder title = new StringBuilder();
        append(title, StringUtils.isEmpty(symbol) ? underlyingName : symbol);
        append(title, secondary);
        append(title, tertiary);
        append(title, StringUtils.isEmpty(exchange) ? null : "@" + exchange);
        append(title, extraInfo);
        return title.toString();
    }

    /**
     * The title of an order's contract from its fields: symbol, description 1 and 2, the
     * exchange of the conidex (not for event contracts, which have one venue).
     */
    public static CharSequence getDescription(app.contract.ConidExchange conidEx, String secType, String symbol,
            String desc1, String desc2, String desc4, boolean eventTrading) {
        String exchange = eventTrading || conidEx == null ? null : conidEx.exchange();
        return formatTitle(symbol, secType, desc4, desc1, desc2, exchange, null);
    }

    private static void append(StringBuilder title, String part) {
        if (!StringUtils.isEmpty(part)) {
            if (title.length() > 0) {
                title.append(' ');
            }
            title.append(part);
        }
    }
}
