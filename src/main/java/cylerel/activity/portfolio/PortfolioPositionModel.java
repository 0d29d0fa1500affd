package cylerel.activity.portfolio;

import account.Account;
import account.AccountListener;

import control.Control;
import control.Record;
import control.RecordListener;

import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.BaseFixedColumnTableModelAdapter;
import cylerel.shared.ui.table.LegsRowData;
import cylerel.shared.ui.table.TableController;

import fields.FieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import conid.ConidKey;

import model.BaseColumnModel;
import model.BaseRecordModel;
import model.TableRow;

import portfolio.PortfolioPosition;
import portfolio.PortfolioRowModel;

import rows.InstrumentRowModel;
import rows.PositionRowModel;

import threading.ThreadUtils;

import uportfolio.PortfolioSorting;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

/**
 * The data of the portfolio positions table: the account's positions of the portfolio type
 * (asked for on subscribe, on reload and when the selected account changes), in the chosen
 * sorting; the currency (cash) positions follow under a convert-currency header row. While
 * subscribed, the positions' quotes stream and the rows follow them.
 */
public class PortfolioPositionModel extends PortfolioTableBase {
    private final PortfolioPositionTable m_table;
    private final UPortfolioType m_portfolioType;
    private final Account m_account;
    private volatile PortfolioSorting m_sorting;
    private volatile boolean m_ascending;
    private volatile boolean m_abs;
    private volatile boolean m_subscribed;
    private volatile String m_expandedName;
    private volatile List<Record> m_positions = new ArrayList<>();
    private volatile List<BaseColumnModel> m_rows = new ArrayList<>();
    private volatile List<Record> m_streamed = new ArrayList<>();

    /**
     * A streamed position's new values redraw the rows. They come from the connection; a refresh
     * on the UI thread is a row's own redraw (UnrealizedPnlColumn refreshes its record).
     */
    private final RecordListener m_quotes = new RecordListener() {
        @Override
        public void onRecordUpdate(Record record) {
            TableController controller = getController();
            if (controller != null && !ThreadUtils.isOnUiThread()) {
                controller.notifyChange();
            }
        }

        @Override
        public FieldSet getFieldSet() {
            return new FieldSet(PortfolioPositionTable.getTableConfig().getFieldIds());
        }
    };

    /** The page of the selected account shows the account picked since. */
    private final AccountListener m_accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            if (m_account == null) {
                resetRows();
            }
        }
    };

    /**
     * viewportRows: rows on screen; firstRow: the first of them (all positions are shown, so the
     * model needs neither); account: the account shown (null: the selected one); expandedName:
     * the row shown expanded (null: none).
     */
    public PortfolioPositionModel(PortfolioPositionTable table, UPortfolioType portfolioType, PortfolioSorting sorting,
                                  boolean ascending, boolean abs, int viewportRows, int firstRow, Account account,
                                  String expandedName) {
        super(table);
        m_table = table;
        m_portfolioType = portfolioType;
        m_sorting = sorting != null ? sorting : PortfolioSorting.INSTRUMENT;
        m_ascending = ascending;
        m_abs = abs;
        m_account = account;
        m_expandedName = expandedName;
    }

    @Override
    public void onSubscribed() {
        m_subscribed = true;
        Control.getInstance().registerAccountListener(m_accountListener);
        requestPositions();
    }

    @Override
    public void onUnsubscribed() {
        synchronized (m_quotes) {
            m_subscribed = false;
            Control.getInstance().unregisterAccountListener(m_accountListener);
            streamQuotes(new ArrayList<>());
        }
    }

    /** Sorts the rows (and keeps the sorting for the next start); false when it did not change. */
    @Override
    public boolean applySorting(PortfolioSorting portfolioSorting, boolean descending, boolean abs, boolean noDelay) {
        if (portfolioSorting == null) {
            return false;
        }
        boolean ascending = !descending;
        if (portfolioSorting.equals(m_sorting) && ascending == m_ascending && abs == m_abs) {
            return false;
        }
        m_sorting = portfolioSorting;
        m_ascending = ascending;
        m_abs = abs;
        PersistentConfig.instance.setPortfolioSorting(portfolioSorting, ascending, abs);
        updateRows(buildRows(m_positions));
        return true;
    }

    /** The page is shown again (its table bound): its positions are asked again. */
    @Override
    public void reloadData() {
        super.reloadData();
        reloadRows();
    }

    /** Asks the positions again (while subscribed). */
    public void reloadRows() {
        if (m_subscribed) {
            requestPositions();
        } else {
            runWhenAttached(this::showRows);
        }
    }

    /** Drops the rows shown and asks the positions again. */
    public void resetRows() {
        m_positions = new ArrayList<>();
        updateRows(new ArrayList<>());
        reloadRows();
    }

    public void setExpandedName(String expandedName) {
        m_expandedName = expandedName;
    }

    private void requestPositions() {
        Control control = Control.getInstance();
        Account account = m_account != null ? m_account : control.getSelectedAccount();
        UPortfolio portfolio = control.getOrCreatePortfolio(account, m_portfolioType);
        portfolio.requestPositions(new ResultCallback<List<Record>>() {
            @Override
            public void onResult(List<Record> positions) {
                synchronized (m_quotes) {
                    if (m_subscribed) {
                        m_positions = positions != null ? new ArrayList<>(positions) : new ArrayList<>();
                        updateRows(buildRows(m_positions));
                        streamQuotes(m_positions);
                    }
                }
            }

            @Override
            public void onError(String error) {
                getLogSink().err("portfolio positions request failed: " + error);
            }
        });
    }

    /** The records' quotes stream (replacing the ones streamed before); none stops them. */
    private void streamQuotes(List<Record> records) {
        for (Record r : m_streamed) {
            r.removeListener(m_quotes, false);
        }
        m_streamed = records;
        for (Record r : records) {
            r.addListener(m_quotes, false);
        }
        if (!records.isEmpty()) {
            Control.getInstance().sendRecordsList(records);
        }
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

    /** Positions in the sorting, then (when there are any) the convert-currency header and the cash rows. */
    List<BaseColumnModel> buildRows(List<Record> records) {
        List<PositionRow> positions = new ArrayList<>();
        List<PositionRow> cash = new ArrayList<>();
        for (Record record : records) {
            PositionRow row = new PositionRow(Kind.POSITION, new PortfolioPosition(record, null));
            if (row.getPosition().isConvertible()) {
                cash.add(new PositionRow(Kind.CASH, row.getPosition()));
            } else {
                row.setMetadata(new LegsRowData(record));
                positions.add(row);
            }
        }
        Collections.sort(positions, comparator());
        Collections.sort(cash, comparator());
        List<BaseColumnModel> rows = new ArrayList<>(positions);
        if (!cash.isEmpty()) {
            rows.add(new PositionRow(Kind.CONVERT_CURRENCY, null, m_table.getHeaderTitle()));
            rows.addAll(cash);
        }
        return rows;
    }

    private Comparator<PositionRow> comparator() {
        Comparator<PositionRow> bySymbol = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getInstrument(), b.getInstrument());
        Comparator<PositionRow> order = bySymbol;
        if (PortfolioSorting.UNREALIZED_PL.equals(m_sorting)) {
            final boolean abs = m_abs;
            order = (a, b) -> Double.compare(a.unrealizedPnl(abs), b.unrealizedPnl(abs));
            order = order.thenComparing(bySymbol);
        }
        return m_ascending ? order : order.reversed();
    }

    enum Kind { POSITION, CASH, CONVERT_CURRENCY, HEADER, INFO }

    /** A row of the positions table: a position, a cash position, or a header/info row. */
    public static class PositionRow extends BaseRecordModel implements PositionRowModel, PortfolioRowModel, InstrumentRowModel, TableRow {
        private final Kind m_kind;
        private final PortfolioPosition m_position;
        private final String m_title;

        PositionRow(Kind kind, PortfolioPosition position) {
            this(kind, position, null);
        }

        /** A position's row shows its contract's record (the cells' values); a header row its title. */
        PositionRow(Kind kind, PortfolioPosition position, String title) {
            super(position != null ? new ConidKey(position.getConid()) : null);
            m_kind = kind;
            m_position = position;
            m_title = title;
            if (position != null) {
                setRecord(position.getContract());
            }
        }

        public boolean isCashRow() {
            return m_kind == Kind.CASH;
        }

        public boolean isConvertCurrencyRow() {
            return m_kind == Kind.CONVERT_CURRENCY;
        }

        public boolean isHeaderRow() {
            return m_kind == Kind.HEADER;
        }

        public boolean isInfoRow() {
            return m_kind == Kind.INFO;
        }

        /** Header and info rows have no values of their own. */
        @Override
        public boolean isGroupHeader() {
            return m_kind != Kind.POSITION && m_kind != Kind.CASH;
        }

        @Override
        public PortfolioPosition getPosition() {
            return m_position;
        }

        @Override
        public String getTitle() {
            return getInstrument();
        }

        @Override
        public String getInstrument() {
            String symbol = m_position != null ? m_position.getSymbol() : m_title;
            return symbol != null ? symbol : "";
        }

        double unrealizedPnl(boolean abs) {
            double value = 0;
            String text = m_position != null ? m_position.getContract().getUnrealizedPnl() : null;
            if (text != null) {
                try {
                    value = Double.parseDouble(text.replace(",", "").trim());
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
            return abs ? Math.abs(value) : value;
        }
    }
}
