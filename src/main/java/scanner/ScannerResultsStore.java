/*
 * Keeps the latest scan and the quote values of its contracts. update replaces the scan,
 * onMarketData merges quotes only for contracts in it, and refresh drops both.
 */
package scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import marketdata.MarketDataMessage;

/** The last scan's results and the quotes that arrived for them. */
public class ScannerResultsStore {

    private volatile String exchange;
    private volatile String instrument;
    private volatile String location;
    /**
     * Empty rather than null, so contains and getResults work before any scan.
     */
    private volatile List<String> results = Collections.emptyList();
    private final Map<String, Map<Integer, String>> values = new ConcurrentHashMap<>();

    public static List<String> toResults(ScanResponse response) {
        return response == null ? Collections.<String>emptyList() : response.getResults();
    }

    public void update(ScanResponse response) {
        exchange = response.getExchange();
        instrument = response.getInstrument();
        location = response.getLocation();
        results = new ArrayList<>(response.getResults());
        // Quotes of contracts no longer listed are removed; results going from [A, B] to [B, C]
        // keep B's values and drop A's.
        values.keySet().retainAll(results);
    }

    /** Forgets the last scan (a new login's results are requested anew). */
    public void refresh() {
        exchange = null;
        instrument = null;
        location = null;
        results = Collections.emptyList();
        values.clear();
    }

    public void onMarketData(MarketDataMessage message) {
        for (MarketDataMessage.Entry e : message.getUpdates()) {
            if (results.contains(e.getConidEx())) {
                // Values merge key by key, so an update overwrites only the keys it carries.
                values.computeIfAbsent(e.getConidEx(), k -> new ConcurrentHashMap<>()).putAll(e.getValues());
            }
        }
    }

    public String getExchange() {
        return exchange;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getLocation() {
        return location;
    }

    public List<String> getResults() {
        return results;
    }
}
