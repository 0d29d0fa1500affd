package marketdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fields.AccountFields;
import messages.AccountMessage;
import messages.BaseRequest;

/**
 * Market data on the wire (35=M). As a request: ACCOUNT, SCOPE, then per contract CONIDEX and
 * MD_FIELDS (hex mask of FieldIds). SCOPE R replaces the connection's subscription with these
 * contracts, A adds them, S asks a one-off snapshot. As a reply: per contract CONIDEX followed by
 * its values, each under tag 10000 + field id.
 */
public class MarketDataMessage extends BaseRequest {

    public static final String TYPE = "M";
    public static final int VALUE_TAG_BASE = 10000;

    public static final String SCOPE_REPLACE = "R";
    public static final String SCOPE_ADD = "A";
    public static final String SCOPE_SNAPSHOT = "S";

    /** One contract's values in a reply. */
    public static class Entry {
        private final String conidEx;
        private final Map<Integer, String> values;

        public Entry(String conidEx, Map<Integer, String> values) {
            this.conidEx = conidEx;
            this.values = values;
        }

        public String getConidEx() {
            return conidEx;
        }

        /** Field id (FieldIds) to value. */
        public Map<Integer, String> getValues() {
            return values;
        }
    }

    private final List<MarketDataRecord> records;
    private final List<Entry> entries;

    private MarketDataMessage(String accountId, List<MarketDataRecord> records, String scope, String exchange) {
        super(TYPE);
        this.records = records == null ? Collections.<MarketDataRecord>emptyList() : new ArrayList<>(records);
        this.entries = Collections.emptyList();
        initialize();
        addField(AccountFields.ACCOUNT.ofNullable(accountId));
        addField(AccountFields.SCOPE.of(scope));
        addField(AccountFields.EXCHANGE.ofNullable(exchange));
        for (MarketDataRecord r : this.records) {
            addField(AccountFields.CONIDEX.of(r.getConidEx()));
            addField(AccountFields.MD_FIELDS.of(r.getFields().toMask()));
        }
    }

    /** A received market-data message. */
    public MarketDataMessage(AccountMessage reply) {
        super(TYPE);
        records = Collections.emptyList();
        List<Entry> parsed = new ArrayList<>();
        String conidEx = null;
        Map<Integer, String> values = null;
        for (String part : reply.payload().split(String.valueOf(AccountFields.SOH))) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            int tag;
            try {
                tag = Integer.parseInt(part.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String value = part.substring(eq + 1);
            if (tag == AccountFields.CONIDEX.getTag()) {
                conidEx = value;
                values = new LinkedHashMap<>();
                parsed.add(new Entry(conidEx, values));
            } else if (tag >= VALUE_TAG_BASE && values != null) {
                values.put(tag - VALUE_TAG_BASE, value);
            }
        }
        entries = Collections.unmodifiableList(parsed);
        setRequestId(reply.getRequestId());
    }

    /** Subscribes these contracts with their fields, the others staying as they are (a record's listeners changed). */
    public static MarketDataMessage create(String accountId, List<MarketDataRecord> records) {
        return new MarketDataMessage(accountId, records, SCOPE_ADD, null);
    }

    /** Subscribes exactly these contracts (replacing what was subscribed). */
    public static MarketDataMessage createForAll(String accountId, List<MarketDataRecord> records) {
        return new MarketDataMessage(accountId, records, SCOPE_REPLACE, null);
    }

    /** Subscribes a combo's legs in addition to what is subscribed (add) or in place of it. */
    public static MarketDataMessage createForLegs(String accountId, List<MarketDataRecord> records, boolean add) {
        return new MarketDataMessage(accountId, records, add ? SCOPE_ADD : SCOPE_REPLACE, null);
    }

    /** A one-off snapshot (snapshot true), or a streamed subscription added for these contracts. */
    public static MarketDataMessage createSnapshot(String accountId, List<MarketDataRecord> records, boolean snapshot,
            String exchange) {
        return new MarketDataMessage(accountId, records, snapshot ? SCOPE_SNAPSHOT : SCOPE_ADD, exchange);
    }

    public List<MarketDataRecord> getRecords() {
        return records;
    }

    public List<Entry> getUpdates() {
        return entries;
    }
}
