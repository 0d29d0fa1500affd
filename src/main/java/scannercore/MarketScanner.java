package scannercore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import conid.ConidKey;
import control.Control;
import control.Record;
import control.RecordListener;
import cylerel.activity.quotes.QuotesSubscription;
import fields.FieldSet;
import model.BaseColumnModel;
import quotes.QuotesRow;
import scandata.ScannerParams;
import scanner.ScanSnapshotCallback;
import utils.LogUtils;

/**
 * One market scan of the scanner screen (cylerel.activity.scanners.ScannerActivity): its title, its
 * search (ScannerParams) and its result rows, a QuotesRow per contract in rank order whose record
 * streams the quote fields. refresh runs the scan (35=SC) anew; stop ends it and the rows' quotes.
 * The rows listener hears each new result list and each quote change; the owner gets the errors.
 */
public class MarketScanner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String m_title;
    private final ScannerParams m_params;
    private final List<BaseColumnModel> m_rows = new CopyOnWriteArrayList<>();
    private final List<Record> m_records = new ArrayList<>();
    private volatile SubscriptionOwner m_owner;
    private volatile Runnable m_rowsListener;
    private volatile int m_generation;

    private final RecordListener m_quoteFields = new RecordListener() {
        @Override
        public void onRecordChanged(Record record) {
            notifyRows();
        }

        @Override
        public FieldSet getFieldSet() {
            return QuotesSubscription.QUOTE_FIELDS;
        }
    };

    public MarketScanner(String title, ScannerParams params) {
        m_title = title;
        m_params = params;
    }

    public String getTitle() {
        return m_title;
    }

    public ScannerParams getSearchParams() {
        return m_params;
    }

    /** The result rows (QuotesRow), in rank order. */
    public List<BaseColumnModel> getRows() {
        return m_rows;
    }

    public void setOwner(SubscriptionOwner owner) {
        m_owner = owner;
    }

    public void setRowsListener(Runnable listener) {
        m_rowsListener = listener;
    }

    /** Runs the scan again; its results replace the rows. */
    public void refresh() {
        stopQuotes();
        final int generation = ++m_generation;
        Control.getInstance().requestSnapshotForScan(m_params.getScan(), new ScanSnapshotCallback() {
            @Override
            public void onError(String[] errors) {
                SubscriptionOwner owner = m_owner;
                if (owner != null && generation == m_generation) {
                    owner.onError(errors);
                }
            }

            @Override
            public void onResult(List<String> results) {
                // the rows change on the main thread, where the table reads them
                MAIN.post(() -> {
                    if (generation == m_generation) {
                        showResults(results);
                    }
                });
            }
        });
    }

    /** Ends the scan and the streaming of its rows' quotes. */
    public void stop() {
        m_generation++;
        stopQuotes();
        Control.getInstance().clearScanner();
    }

    private void showResults(List<String> results) {
        List<BaseColumnModel> rows = new ArrayList<>();
        List<Record> records = new ArrayList<>();
        for (String conidEx : results) {
            ConidKey key = new ConidKey(conidEx);
            Record record = key.isDefined() ? Control.getInstance().buildRecordForRequest(key.conidExchange()) : null;
            if (record != null) {
                key.setRecord(record);
                record.addListener(m_quoteFields);
                record.subscribe(this);
                records.add(record);
            }
            rows.add(new QuotesRow(key) {
                // a result row is expanded while the table's expand logic holds it (locked)
                @Override
                public boolean isExpanded() {
                    return isLocked();
                }
            });
        }
        synchronized (m_records) {
            m_records.addAll(records);
        }
        m_rows.clear();
        m_rows.addAll(rows);
        LogUtils.logWithFlag("Scanner '" + m_title + "' results: " + rows.size(), true);
        if (!records.isEmpty()) {
            Control.getInstance().sendRecordsList(records);
        }
        notifyRows();
    }

    private void stopQuotes() {
        synchronized (m_records) {
            for (Record record : m_records) {
                record.removeListener(m_quoteFields);
                record.unsubscribe(this);
            }
            m_records.clear();
        }
    }

    private void notifyRows() {
        Runnable listener = m_rowsListener;
        if (listener != null) {
            listener.run();
        }
    }
}
