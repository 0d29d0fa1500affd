package contractdetails;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.contract.ConidExchange;
import conid.ConidKey;
import control.ContractInfo;
import control.Record;

/**
 * What a contract details, order or chart screen is opened with: the contract's key, its
 * description when the opener knew it, and the record once one is attached. Handed between
 * screens as the parcelable extra {@link #EXTRA}.
 */
public class ContractDetailsData implements Parcelable {
    public static final String EXTRA = "cylerel.contractdetails.data";
    /** The fields a screen showing a contract's details streams for its record (price panel). */
    public static final fields.FieldSet FIELDS = new fields.FieldSet(fields.FieldIds.SYMBOL, fields.FieldIds.CONTRACT_DESCRIPTION,
            fields.FieldIds.LAST_PRICE, fields.FieldIds.CHANGE, fields.FieldIds.CHANGE_PERCENT, fields.FieldIds.BID, fields.FieldIds.ASK);

    private final ConidKey m_conidKey;
    private final String m_description;
    private Record m_record;
    private boolean m_loaded;

    public ContractDetailsData(ConidKey conidKey) {
        this(conidKey, null);
    }

    public ContractDetailsData(ConidKey conidKey, String description) {
        m_conidKey = conidKey == null ? new ConidKey((ConidExchange) null) : conidKey;
        m_description = description;
        if (m_conidKey.record() instanceof Record) {
            m_record = (Record) m_conidKey.record();
        }
    }

    /** The details of a portfolio position's contract: its conid-exchange, symbol, sec type and record. */
    public static ContractDetailsData fromPosition(portfolio.PortfolioPosition position) {
        ConidKey key = new ConidKey(position.getConid());
        key.setSymbol(position.getSymbol());
        key.setSecType(position.getSecType());
        if (position.getContract() != null) {
            key.setRecord(position.getContract());
        }
        return new ContractDetailsData(key);
    }

    public ContractDetailsData(ContractDetailsData other) {
        this(other.m_conidKey, other.m_description);
        m_record = other.m_record;
        m_loaded = other.m_loaded;
    }

    /** From a screen's arguments; throws when they hold no contract. */
    public ContractDetailsData(Bundle args) {
        this(required(args == null ? null : (ContractDetailsData) args.getParcelable(EXTRA)));
    }

    /** From a screen's intent; throws when it holds no contract. */
    public ContractDetailsData(Intent intent) {
        this(required(intent == null ? null : (ContractDetailsData) intent.getParcelableExtra(EXTRA)));
    }

    protected ContractDetailsData(Parcel in) {
        this((ConidKey) in.readParcelable(ConidKey.class.getClassLoader()), in.readString());
        m_loaded = in.readByte() != 0;
    }

    private static ContractDetailsData required(ContractDetailsData data) {
        if (data == null) {
            throw new IllegalArgumentException("No contract details data under " + EXTRA);
        }
        return data;
    }

    public static ContractDetailsData fromIntent(Intent intent) {
        return intent == null ? null : (ContractDetailsData) intent.getParcelableExtra(EXTRA);
    }

    public static ContractDetailsData fromBundle(Bundle bundle) {
        return bundle == null ? null : (ContractDetailsData) bundle.getParcelable(EXTRA);
    }

    /** The data for a known record: the key takes its conid, exchange and sec type. */
    public static ContractDetailsData fromRecord(Record record) {
        if (record == null) {
            return null;
        }
        ConidKey key = new ConidKey(record.conidExchange());
        key.setRecord(record);
        key.setSecType(record.secType());
        ContractDetailsData data = new ContractDetailsData(key, record.contractDescription());
        data.m_record = record;
        data.m_loaded = true;
        return data;
    }

    public static ContractDetailsData createFromRecord(Record record) {
        return fromRecord(record);
    }

    public ConidKey conidKey() {
        return m_conidKey;
    }

    /** The key the contract was opened with (its symbol fields when the record is not known yet). */
    public ConidKey contractKey() {
        return m_conidKey;
    }

    public ConidKey contractDetails() {
        return m_conidKey;
    }

    public ConidKey quoteItem() {
        return m_conidKey;
    }

    public ConidExchange conidExchange() {
        return m_conidKey.conidExchange();
    }

    public ConidExchange getConidExchange() {
        return m_conidKey.conidExchange();
    }

    public String conidEx() {
        return m_conidKey.conidEx();
    }

    /** The key's sec type, else its record's (a key from a watchlist row carries none). */
    public String secType() {
        String secType = m_conidKey.secType();
        return (secType == null || secType.isEmpty()) && record() != null ? record().secType() : secType;
    }

    public String getSecType() {
        return secType();
    }

    public String symbol() {
        return m_conidKey.symbol();
    }

    /** The title names of the contract; null until its record is known. */
    public ContractDetailsHolder holder() {
        return m_record != null ? new ContractDetailsHolder(m_record) : null;
    }

    /** The contract's fields (symbol, sec type, expiry ...) as its record (else its key's record) gives them. */
    public ContractDetailsHolder details() {
        return new ContractDetailsHolder(contractInfo());
    }

    public String getSymbol() {
        return symbol();
    }

    /** The description the opener gave, else the key's. */
    public String description() {
        return m_description != null ? m_description : m_conidKey.description();
    }

    /**
     * The contract's record; data that came without one (e.g. through an intent, which carries only
     * the key) takes the session's record of its conid@exchange when first asked.
     */
    public Record record() {
        if (m_record == null && conidEx() != null && !conidEx().isEmpty()) {
            m_record = control.Control.getInstance().getRecord(conidEx());
        }
        return m_record;
    }

    /** The contract's record (Control's one for the conidEx when none was handed over), as record(). */
    public Record getRecord() {
        return record();
    }

    public void setRecord(Record record) {
        m_record = record;
        m_conidKey.setRecord(record);
        m_loaded = record != null;
    }

    public ContractInfo contractInfo() {
        return m_record != null ? m_record : m_conidKey.contractInfo();
    }

    public ContractInfo getContractInfo() {
        return contractInfo();
    }

    /** True once the contract's record is known. */
    public boolean isLoaded() {
        return m_loaded;
    }

    /** Marks the contract as found under the given conid; 0 or less means not found. */
    public void setConId(int conid) {
        m_loaded = conid > 0;
    }

    @Override
    public String toString() {
        return "ContractDetailsData[" + m_conidKey + (m_description != null ? " " + m_description : "") + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(m_conidKey, flags);
        dest.writeString(m_description);
        dest.writeByte((byte) (m_loaded ? 1 : 0));
    }

    public static final Creator<ContractDetailsData> CREATOR = new Creator<ContractDetailsData>() {
        @Override
        public ContractDetailsData createFromParcel(Parcel in) {
            return new ContractDetailsData(in);
        }

        @Override
        public ContractDetailsData[] newArray(int size) {
            return new ContractDetailsData[size];
        }
    };
}
