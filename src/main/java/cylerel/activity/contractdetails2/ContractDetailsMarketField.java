/*
 * Pairs each market field of the contract details screen with the record field it reads and the
 * label resource it shows, and groups the fields into fixed lists per kind of contract. The six
 * margin constants all name FieldIds.MARGIN_DATA and tell themselves apart by a data key into that
 * field's JSON object, while every other constant has no key and reads its own record field.
 * recordValue reads a field's text from a record, and visibleInUI uses it to tell whether there is
 * anything to show. createFlagsList turns one of the lists into the FieldSet of record fields to
 * request.
 */
package cylerel.activity.contractdetails2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import control.Record;
import cylerel.app.R;
import fields.FieldIds;
import fields.FieldSet;
import util.StringUtils;

/**
 * A market data field of the contract details screen: the record field it shows and its label. The lists name the
 * fields each kind of contract shows (FLAGS: the section's table; TOP_FLAG: the one shown in the section's header).
 */
public enum ContractDetailsMarketField {
    OPEN(FieldIds.OPEN, R.string.CD_MKT_OPEN),
    HIGH(FieldIds.HIGH, R.string.CD_MKT_HIGH),
    LOW(FieldIds.LOW, R.string.CD_MKT_LOW),
    PRIOR_CLOSE(FieldIds.PRIOR_CLOSE, R.string.CD_MKT_PRIOR_CLOSE),
    VOLUME(FieldIds.VOLUME, R.string.CD_MKT_VOLUME),
    AVG_VOLUME(FieldIds.AVG_VOLUME, R.string.CD_MKT_AVG_VOLUME),
    HIGH_52_WEEKS(FieldIds.HIGH_52_WEEKS, R.string.CD_MKT_HIGH_52),
    LOW_52_WEEKS(FieldIds.LOW_52_WEEKS, R.string.CD_MKT_LOW_52),
    MARKET_CAP(FieldIds.MARKET_CAP, R.string.CD_MKT_MARKET_CAP),
    PE_RATIO(FieldIds.PE_RATIO, R.string.CD_MKT_PE_RATIO),
    EPS(FieldIds.EPS, R.string.CD_MKT_EPS),
    DIVIDEND_YIELD(FieldIds.DIVIDEND_YIELD, R.string.CD_MKT_DIVIDEND_YIELD),
    SHORTABLE_SHARES(FieldIds.SHORTABLE_SHARES, R.string.CD_MKT_SHORTABLE_SHARES),
    OPEN_INTEREST(FieldIds.OPEN_INTEREST, R.string.CD_MKT_OPEN_INTEREST),
    IMPLIED_VOLATILITY(FieldIds.IMPLIED_VOLATILITY, R.string.CD_MKT_IMPLIED_VOL),
    HIST_VOLATILITY(FieldIds.HIST_VOLATILITY, R.string.CD_MKT_HIST_VOL),
    MULTIPLIER(FieldIds.MULTIPLIER, R.string.CD_MKT_MULTIPLIER),
    // margin requirements of one contract unit: entries of the record's margin data (MARGIN_DATA, a JSON object);
    // the base entry holds the value for both sides, a LONG/SHORT entry a side's own value
    MARGIN_INITIAL(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_INITIAL, "init"),
    MARGIN_INITIAL_LONG(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_INITIAL, "initLong"),
    MARGIN_INITIAL_SHORT(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_INITIAL, "initShort"),
    MARGIN_MAINTENANCE(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_MAINTENANCE, "maint"),
    MARGIN_MAINTENANCE_LONG(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_MAINTENANCE, "maintLong"),
    MARGIN_MAINTENANCE_SHORT(FieldIds.MARGIN_DATA, R.string.CD_MARGIN_MAINTENANCE, "maintShort");

    /**
     * Each list keeps the order its constants are given in and is built once when the enum class
     * loads.
     */
    public static final List<ContractDetailsMarketField> STK_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, AVG_VOLUME,
            HIGH_52_WEEKS, LOW_52_WEEKS, MARKET_CAP, PE_RATIO, EPS, DIVIDEND_YIELD, SHORTABLE_SHARES);
    public static final List<ContractDetailsMarketField> CFD_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, AVG_VOLUME,
            HIGH_52_WEEKS, LOW_52_WEEKS, DIVIDEND_YIELD);
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = list(VOLUME);
    public static final List<ContractDetailsMarketField> FUT_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, OPEN_INTEREST, MULTIPLIER);
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = list(OPEN_INTEREST);
    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, OPEN_INTEREST, IMPLIED_VOLATILITY);
    public static final List<ContractDetailsMarketField> OPT = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, OPEN_INTEREST, IMPLIED_VOLATILITY,
            HIST_VOLATILITY, MULTIPLIER);
    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = list(IMPLIED_VOLATILITY);
    public static final List<ContractDetailsMarketField> IND_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, HIGH_52_WEEKS, LOW_52_WEEKS, HIST_VOLATILITY);
    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = list(PRIOR_CLOSE);
    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, VOLUME, IMPLIED_VOLATILITY, MULTIPLIER);
    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = list(VOLUME);
    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = list(OPEN, HIGH, LOW, PRIOR_CLOSE, HIGH_52_WEEKS, LOW_52_WEEKS);
    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = list(PRIOR_CLOSE);

    private final int m_fieldId;
    private final int m_labelResourceId;
    private final String m_dataKey;

    /**
     * Without a data key, recordValue reads the record field by its id rather than an entry of the
     * margin data.
     */
    ContractDetailsMarketField(int fieldId, int labelResourceId) {
        this(fieldId, labelResourceId, null);
    }

    ContractDetailsMarketField(int fieldId, int labelResourceId, String dataKey) {
        m_fieldId = fieldId;
        m_labelResourceId = labelResourceId;
        m_dataKey = dataKey;
    }

    /**
     * Arrays.asList wraps the varargs array and the result is an unmodifiable view, so any add,
     * remove or set on these lists throws UnsupportedOperationException.
     */
    private static List<ContractDetailsMarketField> list(ContractDetailsMarketField... fields) {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    public int fieldId() {
        return m_fieldId;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /** The field's text in the record ("" when it has none). */
    public String recordValue(Record record) {
        // Keyed constants share the field id FieldIds.MARGIN_DATA, so only the key picks their
        // entry; MARGIN_INITIAL_LONG, for example, returns the "initLong" entry, and a missing
        // key, missing margin data or null record all give "".
        if (m_dataKey != null) {
            org.json.JSONObject data = record != null ? record.marginData() : null;
            return data != null ? data.optString(m_dataKey, "") : "";
        }
        // A null record or a field the record has no string for gives "", so callers never get
        // null.
        String value = record != null ? record.getString(m_fieldId) : null;
        return value != null ? value : "";
    }

    /** The record has a value to show for the field. */
    public boolean visibleInUI(Record record) {
        // A field whose value is absent or empty is hidden, because recordValue maps both cases to
        // "".
        return StringUtils.isNotEmpty(recordValue(record));
    }

    /** The market-data fields to request for the given market fields. */
    public static FieldSet createFlagsList(List<ContractDetailsMarketField> fields) {
        // One id is added per field in list order; every margin constant adds the same id,
        // FieldIds.MARGIN_DATA.
        FieldSet set = new FieldSet();
        for (ContractDetailsMarketField field : fields) {
            set.add(field.m_fieldId);
        }
        return set;
    }
}
