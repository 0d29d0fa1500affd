package control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import marketdata.MarketDataMessage;

/**
 * The records of the order screens. Besides streaming it serves one-off snapshots: a snapshot
 * callback waits until the record's next market-data update and is then told once.
 */
public class OrderStore extends PortfolioStore {

    private final Map<Record, List<SnapshotCallback>> waiting = new ConcurrentHashMap<>();

    /**
     * Registers the callback and says whether a request must go out: not when a snapshot was
     * already asked for and is still fresh (then the callback is told at once).
     */
    public boolean prepareSnapshot(Record unit, SnapshotCallback callback, UpdateIntervals intervals) {
        if (unit == null) {
            return false;
        }
        boolean fresh = unit.isSnapshotRequestSent() && unit.snapshotTime() != null && !unit.snapshotOutdated().get();
        if (intervals == UpdateIntervals.SNAPSHOT && fresh) {
            if (callback != null) {
                callback.onSnapshot(unit);
            }
            return false;
        }
        if (callback != null) {
            waiting.compute(unit, (k, v) -> { List<SnapshotCallback> l = v != null ? v : new CopyOnWriteArrayList<>(); l.add(callback); return l; });
        }
        return true;
    }

    /** The snapshots still awaited for this contract are no longer wanted: their callbacks are dropped. */
    public void cancelSnapshots(int conid) {
        for (Record r : waiting.keySet()) {
            if (r.conid() == conid) {
                waiting.remove(r);
            }
        }
    }

    /** No request went out: the callback gets the record as it is. */
    public void onSnapshotSkipped(Record unit, SnapshotCallback callback) {
        if (callback != null && unit != null) {
            callback.onSnapshot(unit);
        }
    }

    @Override
    public void onMarketData(MarketDataMessage message) {
        super.onMarketData(message);
        // While paused the records were not updated, so their snapshots are still awaited.
        if (isPaused()) {
            return;
        }
        for (MarketDataMessage.Entry e : message.getUpdates()) {
            for (Record r : waiting.keySet()) {
                if (e.getConidEx().equals(r.conidExch())) {
                    List<SnapshotCallback> cbs = waiting.remove(r);
                    if (cbs != null) {
                        for (SnapshotCallback cb : cbs) {
                            cb.onSnapshot(r);
                        }
                    }
                }
            }
        }
    }
}
