/*
 * Fetches the selected account's OPTION_EXERCISE positions once on each subscribe and turns them
 * into header, position and separator rows grouped by expiry. Results arriving after unsubscribe
 * are dropped through m_subscribed. The last built list is kept in m_rows so reloadData can show
 * it again without a new request. Rows reach the table only through runWhenAttached and only when
 * the controller is a BaseFixedColumnTableModelAdapter.
 */
package cylerel.activity.exercise;

import control.Control;
import control.Record;

import cylerel.activity.portfolio.PortfolioTableAdapter;
import cylerel.activity.portfolio.PortfolioTableBase;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.ui.table.BaseFixedColumnTableModelAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import uportfolio.PortfolioSorting;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * The data of the option expiration list: the selected account's option positions (the
 * OPTION_EXERCISE portfolio, asked for on subscribe), grouped by expiration date, earliest first:
 * a header per date, its options, a separator after each group.
 */
public class ExpirationDataProvider extends PortfolioTableBase {
    /**
     * Written by subscribe and unsubscribe and read in the positions callback; volatile makes each
     * write visible across threads.
     */
    private volatile boolean m_subscribed;
    /**
     * Replaced whole on each result, never changed in place; it starts empty, so showing rows
     * before the first result shows an empty list.
     */
    private volatile List<BaseColumnModel> m_rows = new ArrayList<>();

    public ExpirationDataProvider(PortfolioTableAdapter adapter) {
        super(adapter);
    }

    @Override
    public void onSubscribed() {
        m_subscribed = true;
        UPortfolio portfolio = Control.getInstance().getOrCreatePortfolio(Control.getInstance().getSelectedAccount(), UPortfolioType.OPTION_EXERCISE);
        // A failed request is only logged, and the earlier rows stay on screen.
        portfolio.requestPositions(new ResultCallback<List<Record>>() {
            @Override
            public void onResult(List<Record> positions) {
                if (m_subscribed) {
                    updateRows(buildRows(positions));
                }
            }

            @Override
            public void onError(String error) {
                getLogSink().err("option expirations: positions request failed: " + error);
            }
        });
    }

    @Override
    public void onUnsubscribed() {
        m_subscribed = false;
    }

    /** The list keeps its order by expiration date. */
    @Override
    public boolean applySorting(PortfolioSorting portfolioSorting, boolean descending, boolean abs, boolean noDelay) {
        return false;
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // Shows the cached rows again; no new positions request is made here.
        runWhenAttached(this::showRows);
    }

    private void updateRows(List<BaseColumnModel> rows) {
        m_rows = rows;
        runWhenAttached(this::showRows);
    }

    private void showRows() {
        if (getController() instanceof BaseFixedColumnTableModelAdapter) {
            ((BaseFixedColumnTableModelAdapter<?>) getController()).setRows(m_rows);
        }
    }

    static List<BaseColumnModel> buildRows(List<Record> positions) {
        // The TreeMap orders expiry keys by String comparison, so groups come out in the lexical
        // order of the expiry strings. Within a group, positions keep their input order.
        Map<String, List<PortfolioPosition>> byExpiry = new TreeMap<>();
        for (Record record : positions) {
            PortfolioPosition position = new PortfolioPosition(record, null);
            String expiry = record.getExpiry();
            // Skips positions that are not options and those with no expiry.
            if (!position.isOptionPosition() || expiry == null || expiry.isEmpty()) {
                continue;
            }
            List<PortfolioPosition> group = byExpiry.get(expiry);
            if (group == null) {
                group = new ArrayList<>();
                byExpiry.put(expiry, group);
            }
            group.add(position);
        }
        List<BaseColumnModel> rows = new ArrayList<>();
        for (Map.Entry<String, List<PortfolioPosition>> entry : byExpiry.entrySet()) {
            rows.add(ExpirationRowItem.header(entry.getKey()));
            for (PortfolioPosition position : entry.getValue()) {
                rows.add(ExpirationRowItem.position(position));
            }
            // A separator follows every group, the last one included. For example, two expiries
            // holding 2 and 1 options give 7 rows: header, pos, pos, sep, header, pos, sep. Empty
            // input gives an empty list.
            rows.add(ExpirationRowItem.separator());
        }
        return rows;
    }
}
