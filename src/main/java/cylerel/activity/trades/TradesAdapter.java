/*
 * Feeds a ListView with one row per trade plus an optional special row, and sorts the rows.
 * rebuildRows takes a snapshot of the trades from the model given to setTradesModel and adds a
 * crypto notification row or a no-data row. It then refreshes the list and tells the fragment. The
 * row type decides the view type, layout and table layout. TradesSorter orders rows by the current
 * sortMethod, keeps special rows last and breaks ties by newest time.
 */
package cylerel.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import clarification.ClarificationCache;

import control.OrderSide;

import crypto.ContractClarificationOrigin;

import cylerel.app.R;
import cylerel.shared.ui.table.ColumnListBase;
import cylerel.shared.ui.table.FilterTextChangedEvent;
import cylerel.shared.ui.table.TableColumnDefaults;
import cylerel.shared.ui.table.TableEventListener;
import cylerel.shared.ui.table.TableLayout;

import model.BaseColumnModel;

import sorting.TableSortingModel;

import dc.TradeDetails;

import trades.TradeSortMethod;

import util.StringUtils;

import utils.ArrayUtils;
import utils.LogUtils;
import utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class TradesAdapter extends ColumnListBase {
    /**
     * Null until setTradesModel is called; rebuildRows does nothing while it is null.
     */
    public TradesDataModel tradesModel;
    /**
     * Read by TradesSorter on each sort; null until setSortMethod is first called.
     */
    public TradeSortMethod sortMethod;
    public final ListView tradesList;
    public final TableLayout notificationRowType;
    public final TradesFragment fragment;

    public TradesAdapter(TradesFragment action) {
        this(action, R.layout.cell_container_with_divider, TableColumnDefaults.createDefault() );
    }

    public TradesAdapter(TradesFragment action, int layout, TableLayout type) {
        super(action, layout, type);
        tradesList = (ListView) findHeaderView(R.id.trades_list);
        tradesList.setAdapter(this);
        this.fragment = action;
        // Notification rows are laid out with a single TradesNotificationColumn, apart from the
        // trade columns.
        notificationRowType = new TableLayout(TableLayout.createColumns(new TradesNotificationColumn()));
    }

    public void setTradesModel(TradesDataModel model) {
        tradesModel = model;
    }

    @Override
    public TableSortingModel createExpandHelper(Context context) {
        return new TradesSorter(context, this, false);
    }

    public static boolean hasCrypto(TradeDetails tradeDetails) {
        return StringUtils.isNotEmpty(tradeDetails.getCryptoSymbol());
    }

    public void refreshRows2() {
        refreshRows();
    }

    public void rebuildRows() {
        TradesDataModel tdm = tradesModel;
        if (tdm == null) {
            return;
        }
        List<TradesTableRow> rows = getRows();
        rows.clear();
        // Copying the list means later changes to the model's list don't alter this pass.
        List<TradeDetails> trades = new ArrayList<>(tdm.getTradeList());
        for (TradeDetails to : trades) {
            rows.add(new TradesTableRow(to));
        }

        // At most one special row is added: a no-data row when there are no trades (only if a
        // subclass enables it), otherwise possibly a notification row.
        if (trades.isEmpty()) {
            if (isNotificationEnabled()) {
                rows.add(new TradesTableRow.NoDataRow(getNoDataMessage()));
            }
        } else {
            addNotification(rows, trades);
        }

        tradesList.setFocusable(!trades.isEmpty());
        onRowsChanged();
        refreshRows2();
        fragment.dataSetChanged(trades);
    }

    @Override
    public int getRowViewType(BaseColumnModel brow) {
        // Notification rows are view type 1 and all others 0; the values must stay below
        // getViewTypeCount, which returns 2.
        return getRowTypeOf((TradesTableRow)brow);
    }

    public int getRowTypeOf(TradesTableRow row) {
        return row instanceof TradesTableRow.NotificationRow ? 1 : 0;
    }

    @Override
    public TableLayout getRowLayout(BaseColumnModel row) {
        return getRowTypeFor((TradesTableRow)row);
    }

    public TableLayout getRowTypeFor(TradesTableRow row) {
        return row instanceof TradesTableRow.NotificationRow ?
                notificationRowType : super.getRowLayout(row);
    }

    @Override
    public int getRowResId(BaseColumnModel row) {
        return getRowLayoutOf((TradesTableRow)row);
    }

    public int getRowLayoutOf(TradesTableRow row) {
        if (row instanceof TradesTableRow.NotificationRow) {
            return R.layout.crypto_inline_notification_row_wrapper;
        }
        return super.getRowResId(row);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getRowViewType can return, since ListView keeps
        // recycled views per type.
        return 2;
    }

    @Override
    public boolean isEnabled(int i) {
        // Highlighted rows, which include every NotificationRow, can't be selected.
        return !((TradesTableRow)getItem(i)).isHighlighted();
    }

    public void addNotification(List<TradesTableRow> rows, List<TradeDetails> trades) {
        // Only the first trade with a crypto symbol, in list order, supplies the symbol, so at
        // most one notification row is added.
        List<TradeDetails> withCryptoTrade = ArrayUtils.filter(trades, t -> hasCrypto((TradeDetails) t));
        if (LogUtils.hasItems(withCryptoTrade)) {
            String cryptoSymbol = withCryptoTrade.get(0).getCryptoSymbol();

            // The row is skipped when the clarification cache doesn't report the symbol as not
            // pending for the position origin.
            if (ClarificationCache.getInstance().isNotPending(cryptoSymbol, ContractClarificationOrigin.POSITION)) {
                rows.add(new TradesTableRow.NotificationRow(cryptoSymbol, this::onNotificationToggled));
            }
        }
    }

    /**
     * Off here, so rebuildRows adds no no-data row unless a subclass returns true.
     */
    public boolean isNotificationEnabled() { return false; }

    /** The no-data row's text (shown when a subclass enables it). */
    public String getNoDataMessage() {
        return strings.ResourceStrings.getString(R.string.NO_DATA);
    }

    public final void onNotificationToggled(boolean shouldRebuild) {
        // With true, the rows are rebuilt first, which checks the clarification cache again;
        // either way the list is told to redraw.
        if (shouldRebuild) {
            rebuildRows();
        }
        notifyDataSetChanged();
    }

    public boolean setSortMethod(TradeSortMethod method) {
        // Enum reference comparison: setting the same method again neither refreshes nor returns
        // true.
        if (sortMethod != method) {
            sortMethod = method;
            refreshRows();
            return true;
        }
        return false;
    }

    public class TradesSorter extends TableSortingModel {

        public final Calendar calendar = Calendar.getInstance();

        public TradesSorter(Context context, TableEventListener tableEventListener, boolean leaveHoles) {
            super(context, tableEventListener, leaveHoles);
        }

        @Override
        public List sort(List tradesTableRows) {
            try {
                Comparator<TradesTableRow> s;
                // A null sortMethod makes this switch throw NullPointerException, so the catch
                // falls back to the base sort.
                switch (sortMethod) {
                    case BUYS_AND_SELLS:
                        s = comparatorBySide(true);
                        break;
                    case SELLS_AND_BUYS:
                        s = comparatorBySide(false);
                        break;
                    case ALPHABETICAL_SYMBOL:
                        s = comparatorByName(true);
                        break;
                    case ALPHABETICAL_SYMBOL_REVERSED:
                        s = comparatorByName(false);
                        break;
                    default:
                        s = comparatorByTime();
                        break;
                }

                // Rows are ordered by type first, so special rows sort after trades, and with rows
                // from rebuildRows the method's comparator only compares trade rows; equal keys
                // then fall to newest time and finally to hashCode.
                tradesTableRows.sort(
                        comparatorByType()
                                .thenComparing(s)
                                .thenComparing(comparatorByTime())
                                .thenComparingInt(TradesTableRow::hashCode));

            } catch (Exception e) {
                // Any failure while sorting is logged, and the base class's order is used instead.
                LogUtils.logException(e);
                return super.sort(tradesTableRows);
            }
            return tradesTableRows;
        }

        public final Comparator<TradesTableRow> comparatorBySide(boolean buysFirst) {
            return (o1, o2) -> compareBySide(buysFirst, o1, o2);
        }

        public final Comparator<TradesTableRow> comparatorByName(boolean up) {
            return (o1, o2) -> compareByName(up, o1, o2);
        }

        /**
         * @return comparator that puts all SpecialRows after the trade rows, ordered by rank
         */
        public final Comparator<TradesTableRow> comparatorByType() {
            return (o1, o2) -> compareByType(o1, o2);
        }

        public final int sideRank(TradesTableRow trd, boolean invert) {
            OrderSide o = OrderSide.fromCode(trd.getTrade().getSide());
            if (o == OrderSide.BUY) {
                // With invert true (BUYS_AND_SELLS), buys rank 1 and sells 2; otherwise the
                // reverse. Other sides rank after both, at their sort index plus 2.
                return invert ? 1 : 2;
            } else if (o == OrderSide.SELL) {
                return invert ? 2 : 1;
            } else {
                // Caps the rank at Integer.MAX_VALUE so adding 2 can't overflow: an index of
                // MAX_VALUE - 1 ranks MAX_VALUE instead of wrapping negative.
                return o.getSortIndex() >= Integer.MAX_VALUE - 2 ? Integer.MAX_VALUE : o.getSortIndex() + 2;
            }
        }

        public final Comparator<TradesTableRow> comparatorByTime() {
            return (o1, o2) -> compareByTimeOf(o1, o2);
        }

        public final int compareBySide(boolean invert, TradesTableRow o1, TradesTableRow o2) {
            return Integer.compare(sideRank(o1, invert), sideRank(o2, invert));
        }

        public final int compareByTimeOf(TradesTableRow o1, TradesTableRow o2) {
            // The arguments are swapped so later trades come first: times 2000 and 1000 give -1,
            // placing the 2000 row first.
            return Long.compare(timeMillis(o2), timeMillis(o1));
        }

        public final long timeMillis(TradesTableRow o) {
            // Parses through the sorter's own Calendar, which every call reuses; the row must have
            // a trade.
            return TimeFormatUtils.parseTime(o.getTrade().getTradeTime(), calendar).getTimeInMillis();
        }

        public static int compareByType(TradesTableRow o1, TradesTableRow o2) {
            if (o1 instanceof TradesTableRow.SpecialRow) {
                if (o2 instanceof TradesTableRow.SpecialRow) {
                    return Integer.compare(((TradesTableRow.SpecialRow) o1).getRank(), ((TradesTableRow.SpecialRow) o2).getRank());
                }
                return 1;
            }
            // Two trade rows tie (0) here, which leaves their order to the next comparators.
            return o2 instanceof TradesTableRow.SpecialRow ? -1 : 0;
        }

        public static int compareByName(boolean up, TradesTableRow o1, TradesTableRow o2) {
            int ndiff = 0;
            // With up true, n1 is o1's key and n2 is o2's, which gives ascending order; with up
            // false they swap, which gives descending order. If either key is null, the rows tie.
            TradesTableRow o = up ? o2 : o1;
            String n1 = up ? o1.getDisplayKey() : o2.getDisplayKey();
            String n2 = o.getDisplayKey();
            if (n1 != null && n2 != null) {
                ndiff = n1.compareTo(n2);
            }
            return ndiff;
        }

    }
}
