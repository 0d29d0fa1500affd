package control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.contract.ConidExchange;
import fields.FieldSet;
import marketdata.MarketDataMessage;
import marketdata.MarketDataRecord;

/**
 * The session's records, one per contract key, and the market-data requests for the ones that
 * have listeners. Market-data replies update the records; while paused they are ignored.
 */
public class PortfolioStore {

    private final Map<String, Record> records = new ConcurrentHashMap<>();
    private final boolean secondary;
    private volatile boolean paused;

    public PortfolioStore() {
        this(false);
    }

    protected PortfolioStore(boolean secondary) {
        this.secondary = secondary;
    }

    /** A contract has one record (a combo leg one per combo); the callers' key (an exchange, "0") names only a record without a contract. */
    private static String keyOf(ConidExchange conidEx, ConidExchange parent, String key) {
        String k = conidEx != null ? conidEx.asString() : key != null ? key : "";
        return parent != null ? k + "|" + parent.asString() : k;
    }

    /** The record of a contract (for a combo leg: with its combo), made on first use. */
    public Record getOrCreateRecord(ConidExchange conidEx, ConidExchange parent, String key) {
        String k = keyOf(conidEx, parent, key);
        Record r = records.get(k);
        if (r == null) {
            Record created = new Record(conidEx, conidEx != null ? null : key, secondary);
            r = records.putIfAbsent(k, created);
            if (r == null) {
                r = created;
            }
        }
        return r;
    }

    public Record getRecord(String conidEx) {
        return getOrCreateRecord(new ConidExchange(conidEx), null, null);
    }

    public Record findRecord(String key) {
        return records.get(key);
    }

    public List<Record> getRecords() {
        return new ArrayList<>(records.values());
    }

    /** The fields the record's listeners want (the contract's description when none says). */
    protected FieldSet fieldsOf(Record r) {
        FieldSet fs = new FieldSet();
        for (RecordListener l : r.listeners()) {
            fs.addAll(l.fields());
        }
        if (fs.isEmpty()) {
            fs.add(fields.FieldIds.SYMBOL).add(fields.FieldIds.CONTRACT_DESCRIPTION).add(fields.FieldIds.SEC_TYPE);
        }
        return fs;
    }

    /** Requests for the given contract keys, with the fields their records' listeners want. */
    public List<MarketDataRecord> buildRequests(List<String> dataKeys) {
        List<MarketDataRecord> out = new ArrayList<>();
        if (dataKeys != null) {
            for (String key : dataKeys) {
                out.add(new MarketDataRecord(key, fieldsOf(getRecord(key))));
            }
        }
        return out;
    }

    /** Requests for the legs of a combo (given as records or contract keys). */
    public List<MarketDataRecord> buildLegRequests(List legs, ConidExchange combo) {
        List<MarketDataRecord> out = new ArrayList<>();
        if (legs != null) {
            for (Object leg : legs) {
                Record r = leg instanceof Record ? (Record) leg
                        : leg instanceof ConidExchange.Leg ? getOrCreateRecord(((ConidExchange.Leg) leg).getConidEx(), combo, null)
                        : getRecord(String.valueOf(leg));
                out.add(new MarketDataRecord(r.conidExch(), fieldsOf(r)));
            }
        }
        return out;
    }

    /** Requests for every record someone listens to. */
    public List<MarketDataRecord> getAllRequests() {
        List<MarketDataRecord> out = new ArrayList<>();
        for (Record r : records.values()) {
            if (r.isSubscribed() && r.conidExch() != null) {
                out.add(new MarketDataRecord(r.conidExch(), fieldsOf(r)));
            }
        }
        return out;
    }

    /** Applies a market-data reply to the records it names. */
    public void onMarketData(MarketDataMessage message) {
        if (paused) {
            return;
        }
        for (MarketDataMessage.Entry e : message.getUpdates()) {
            for (Record r : records.values()) {
                if (e.getConidEx().equals(r.conidExch())) {
                    r.update(e.getValues());
                }
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /** A new account: the records' position values no longer apply, so listeners redraw. */
    public void onAccountChanged() {
        for (Record r : records.values()) {
            r.refresh();
        }
    }

    public void clear() {
        records.clear();
    }
}
