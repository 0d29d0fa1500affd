package conid;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.Locale;

import app.contract.ConidExchange;
import control.ContractInfo;
import control.Record;
import util.StringUtils;

/**
 * Identifies a contract by its conid and exchange (a watchlist row, a search result, an order's
 * contract) and carries what is known of it before its record arrives: sec type, symbol, names,
 * exchanges and derivative terms. A value not set on the key is read from the record once one is
 * attached. Two keys are equal when their conid and exchange are.
 */
public class ConidKey implements Parcelable {
    public static final String PENDING_TEXT = "...";

    private ConidExchange m_conidExchange;
    private ConidExchange m_routeExchange;
    private String m_secType;
    private String m_symbol;
    private String m_companyName;
    private String m_localSymbol;
    private String m_description;
    private String m_underlying;
    private String m_exchange;
    private String m_listingExchange;
    private String m_countryCode;
    private String m_expiry;
    private String m_strike;
    private String m_right;
    private String m_multiplier;
    private String m_quoteItemId;
    private ContractInfo m_record;
    private boolean m_selected;

    public ConidKey(ConidExchange conidExchange) {
        m_conidExchange = conidExchange == null ? ConidExchange.UNSET : conidExchange;
    }

    public ConidKey(int conid) {
        this(new ConidExchange(conid, null));
    }

    /** The contract of that conid; null: none (UNSET). */
    public ConidKey(Integer conid) {
        this(conid == null ? null : new ConidExchange(conid, null));
    }

    public ConidKey(String conidEx) {
        this(conidEx == null ? null : new ConidExchange(conidEx));
    }

    protected ConidKey(Parcel in) {
        this(new ConidExchange(in.readString()));
        m_routeExchange = readConidExchange(in);
        m_secType = in.readString();
        m_symbol = in.readString();
        m_companyName = in.readString();
        m_localSymbol = in.readString();
        m_description = in.readString();
        m_underlying = in.readString();
        m_exchange = in.readString();
        m_listingExchange = in.readString();
        m_countryCode = in.readString();
        m_expiry = in.readString();
        m_strike = in.readString();
        m_right = in.readString();
        m_multiplier = in.readString();
        m_quoteItemId = in.readString();
    }

    private static ConidExchange readConidExchange(Parcel in) {
        String s = in.readString();
        return s == null ? null : new ConidExchange(s);
    }

    /** The title of a record: its title field, else its symbol. */
    public static String getTitle(ContractInfo rec) {
        if (rec == null) {
            return null;
        }
        String title = rec.title();
        return StringUtils.isNotEmpty(title) ? title : rec.symbol();
    }

    private static String firstNonEmpty(String own, String fromRecord) {
        return StringUtils.isNotEmpty(own) ? own : fromRecord;
    }

    // identity
    public ConidExchange conidExchange() {
        return m_conidExchange;
    }

    public ConidExchange getConidExchange() {
        return m_conidExchange;
    }

    /** Where orders for this key are routed: the exchange it was opened on unless set apart. */
    public ConidExchange routeExchange() {
        return m_routeExchange != null ? m_routeExchange : m_conidExchange;
    }

    public ExchangeInfo exchangeInfo() {
        return new ExchangeInfo(routeExchange());
    }

    public String conidEx() {
        return m_conidExchange.asString();
    }

    public String getConid() {
        return m_conidExchange.isEmpty() ? null : m_conidExchange.asString();
    }

    public boolean isValid() {
        return m_conidExchange.isValid();
    }

    /** A real contract row, not a blank or pending one. */
    public boolean isDefined() {
        return m_conidExchange.isValid();
    }

    public boolean isPending() {
        return m_conidExchange.isPending();
    }

    // record
    public ContractInfo contractInfo() {
        return m_record;
    }

    public ContractInfo record() {
        return m_record;
    }

    public void setRecord(ContractInfo record) {
        m_record = record;
    }

    /** Attaches a found record and takes its sec type when the key has none. */
    public void setConidKeyRec(Record record) {
        m_record = record;
        if (record != null && StringUtils.isEmpty(m_secType)) {
            m_secType = record.secType();
        }
    }

    // values, own first then the record's
    public String secType() {
        if (StringUtils.isNotEmpty(m_secType)) {
            return m_secType;
        }
        if (m_record != null && StringUtils.isNotEmpty(m_record.secType())) {
            return m_record.secType();
        }
        return m_conidExchange.secType();
    }

    public String getSecType() {
        return secType();
    }

    public void setSecType(String secType) {
        m_secType = secType;
    }

    public String symbol() {
        return firstNonEmpty(m_symbol, m_record == null ? null : m_record.symbol());
    }

    public String getSymbol() {
        return symbol();
    }

    public void setSymbol(String symbol) {
        m_symbol = symbol;
    }

    public String companyName() {
        return firstNonEmpty(m_companyName, m_record == null ? null : m_record.companyName());
    }

    public void setCompanyName(String companyName) {
        m_companyName = companyName;
    }

    public String localSymbol() {
        return firstNonEmpty(m_localSymbol, m_record == null ? null : m_record.localSymbol());
    }

    public void setLocalSymbol(String localSymbol) {
        m_localSymbol = localSymbol;
    }

    /** The symbol; with its extension (e.g. a bond's or a class's suffix) when asked and the record has one. */
    public String symbol(boolean withExtension) {
        String symbol = symbol();
        String extension = withExtension && m_record != null ? m_record.symbolExtension() : null;
        return StringUtils.isNotEmpty(symbol) && StringUtils.isNotEmpty(extension) ? symbol + " " + extension : symbol;
    }

    /** The primary (listing) exchange: the key's, else the record's. */
    public String primaryExchange() {
        return firstNonEmpty(m_listingExchange, m_record == null ? null : m_record.primaryExchange());
    }

    public String currency() {
        return m_record == null ? null : m_record.currency();
    }

    public boolean isEventContract() {
        return m_record != null && m_record.isEventContract();
    }

    /** The company name, else the local symbol. */
    public String name() {
        return firstNonEmpty(companyName(), localSymbol());
    }

    public String description() {
        return firstNonEmpty(m_description, m_record == null ? null : m_record.description());
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public String underlying() {
        return firstNonEmpty(m_underlying, m_record == null ? null : m_record.underlying());
    }

    /** The exchange the key was opened on, else the record's. */
    public String exchange() {
        String exchange = firstNonEmpty(m_exchange, m_conidExchange.exchange());
        return firstNonEmpty(exchange, m_record == null ? null : m_record.exchange());
    }

    /** The exchange to show after the symbol: none for SMART routing unless all is asked. */
    public String exchange(boolean includeSmart) {
        String exchange = exchange();
        if (!includeSmart && "SMART".equals(exchange)) {
            return null;
        }
        return exchange;
    }

    public String getExchange() {
        return exchange();
    }

    public String getListingExchange() {
        return firstNonEmpty(m_listingExchange, m_record == null ? null : m_record.listingExchange());
    }

    public String getCountryCode() {
        return m_countryCode;
    }

    public void setCountryCode(String countryCode) {
        m_countryCode = countryCode;
    }

    /**
     * The mark after the contract's name when its risk disclosure applies: "*" in the short text
     * mode (0), the disclosure's text in the full one (1).
     */
    public String getDisclaimerSuffix(int textMode) {
        return strings.ResourceStrings.getString(textMode == 0 ? cylerel.app.R.string.disclaimer_suffix_short
                : cylerel.app.R.string.disclaimer_suffix_full);
    }

    public String getQuoteItemId() {
        return m_quoteItemId;
    }

    public void setQuoteItemId(String quoteItemId) {
        m_quoteItemId = quoteItemId;
    }

    public String expiry() {
        return firstNonEmpty(m_expiry, m_record == null ? null : m_record.expiry());
    }

    public String strike() {
        return firstNonEmpty(m_strike, m_record == null ? null : m_record.strike());
    }

    public String right() {
        return firstNonEmpty(m_right, m_record == null ? null : m_record.right());
    }

    public String multiplier() {
        return firstNonEmpty(m_multiplier, m_record == null ? null : m_record.multiplier());
    }

    public String pendingText() {
        return PENDING_TEXT;
    }

    /** Symbol with the exchange it trades on when that is not SMART, e.g. "IBM@NYSE". */
    public String title() {
        String symbol = firstNonEmpty(symbol(), getTitle(m_record));
        if (StringUtils.isEmpty(symbol)) {
            return conidEx();
        }
        return m_conidExchange.needsSuffix() ? symbol + ConidExchange.SEPARATOR + m_conidExchange.exchange() : symbol;
    }

    public String displayName() {
        String symbol = symbol();
        return StringUtils.isNotEmpty(symbol) ? symbol : title();
    }

    /** Symbol, expiry, strike and right joined by spaces, e.g. "IBM JAN25 150 C". */
    public String fullDescription() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{symbol(), expiry(), formattedValue(true), right()}) {
            if (StringUtils.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : description();
    }

    /** The strike as a number, with group separators unless asked without them. */
    public String formattedValue(boolean ignoreGroupSeparator) {
        String strike = strike();
        if (StringUtils.isEmpty(strike)) {
            return null;
        }
        try {
            double value = Double.parseDouble(strike.trim());
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setGroupingUsed(!ignoreGroupSeparator);
            format.setMaximumFractionDigits(8);
            return format.format(value);
        } catch (NumberFormatException e) {
            return strike;
        }
    }

    /** Picked in a list that allows picking several rows (the option chain's legs). */
    public boolean isSelected() {
        return m_selected;
    }

    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConidKey && m_conidExchange.equals(((ConidKey) o).m_conidExchange);
    }

    @Override
    public int hashCode() {
        return m_conidExchange.hashCode();
    }

    @Override
    public String toString() {
        return "ConidKey[" + conidEx() + (StringUtils.isNotEmpty(m_symbol) ? " " + m_symbol : "") + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_conidExchange.asString());
        dest.writeString(m_routeExchange == null ? null : m_routeExchange.asString());
        dest.writeString(secType());
        dest.writeString(symbol());
        dest.writeString(companyName());
        dest.writeString(localSymbol());
        dest.writeString(description());
        dest.writeString(underlying());
        dest.writeString(m_exchange);
        dest.writeString(getListingExchange());
        dest.writeString(m_countryCode);
        dest.writeString(expiry());
        dest.writeString(strike());
        dest.writeString(right());
        dest.writeString(multiplier());
        dest.writeString(m_quoteItemId);
    }

    public static final Creator<ConidKey> CREATOR = new Creator<ConidKey>() {
        @Override
        public ConidKey createFromParcel(Parcel in) {
            return new ConidKey(in);
        }

        @Override
        public ConidKey[] newArray(int size) {
            return new ConidKey[size];
        }
    };

    /** What order entry needs to know of the exchange a key routes to. */
    public static class ExchangeInfo {
        private final ConidExchange m_exchange;

        ExchangeInfo(ConidExchange exchange) {
            m_exchange = exchange;
        }

        public boolean isOvernightTradingEnabled() {
            return m_exchange != null && m_exchange.isOvernight();
        }
    }

    public static class Builder {
        private final ConidKey m_key;

        public Builder(ConidExchange conidExchange) {
            m_key = new ConidKey(conidExchange);
        }

        /** Takes every value of another key; the conid and exchange stay this builder's. */
        public Builder copyFrom(ConidKey other) {
            if (other != null) {
                ConidExchange own = m_key.m_conidExchange;
                m_key.m_routeExchange = other.m_routeExchange;
                m_key.m_secType = other.secType();
                m_key.m_symbol = other.symbol();
                m_key.m_companyName = other.companyName();
                m_key.m_localSymbol = other.localSymbol();
                m_key.m_description = other.description();
                m_key.m_underlying = other.underlying();
                m_key.m_exchange = other.m_exchange;
                m_key.m_listingExchange = other.getListingExchange();
                m_key.m_countryCode = other.m_countryCode;
                m_key.m_expiry = other.expiry();
                m_key.m_strike = other.strike();
                m_key.m_right = other.right();
                m_key.m_multiplier = other.multiplier();
                m_key.m_quoteItemId = other.m_quoteItemId;
                m_key.m_record = other.m_record;
                m_key.m_conidExchange = own;
            }
            return this;
        }

        /** Sets the key's conid and exchange; orders route there too. */
        public Builder conidExchange(ConidExchange conidExchange) {
            m_key.m_conidExchange = conidExchange == null ? ConidExchange.UNSET : conidExchange;
            m_key.m_routeExchange = conidExchange;
            return this;
        }

        public Builder secType(String secType) {
            m_key.m_secType = secType;
            return this;
        }

        public Builder symbol(String symbol) {
            m_key.m_symbol = symbol;
            return this;
        }

        public Builder symbol(String symbol, String companyName, String localSymbol, String description) {
            m_key.m_symbol = symbol;
            m_key.m_companyName = companyName;
            m_key.m_localSymbol = localSymbol;
            m_key.m_description = description;
            return this;
        }

        public Builder companyName(String companyName) {
            m_key.m_companyName = companyName;
            return this;
        }

        public Builder underlying(String underlying) {
            m_key.m_underlying = underlying;
            return this;
        }

        public Builder derivative(String expiry, String strike, String right, String multiplier) {
            m_key.m_expiry = expiry;
            m_key.m_strike = strike;
            m_key.m_right = right;
            m_key.m_multiplier = multiplier;
            return this;
        }

        public Builder exchange(String exchange) {
            m_key.m_exchange = exchange;
            return this;
        }

        public Builder listingExchange(String listingExchange) {
            m_key.m_listingExchange = listingExchange;
            return this;
        }

        public ConidKey build() {
            return m_key;
        }
    }
}
