/*
 * Wraps one TradeDetails as a table row, supplying columns with its display key, time text, field
 * values and side, and acting as the trade holder. Special rows carry no trade: NoDataRow holds a
 * message, and NotificationRow holds a crypto symbol with a toggle listener. Their ranks order
 * them after trade rows in TradesAdapter's sorter. Several accessors guard against the null trade
 * of special rows, but getSideColor, getTimeText and getOrderRef read it directly.
 */
package cylerel.activity.trades;

import android.content.Context;

import clarificationui.ClarificationView;

import app.broker.ColumnTitleProvider;

import app.contract.SecType;

import control.OrderSide;

import cylerel.shared.columnchooser.ColumnDescriptor;
import cylerel.shared.ui.table.FilterTextChangedEvent;

import model.BaseColumnModel;

import dc.TradeDetails;
import tradedata.TradeHolder;

import util.StringUtils;

import utils.DeviceUtils;
import utils.TimeFormatUtils;

import java.util.Calendar;

public class TradesTableRow extends BaseColumnModel implements ColumnTitleProvider, TradeHolder {

    public final TradeDetails trade;
    /**
     * Set lazily by getDisplayKey and never reset; once set, it takes precedence over the trade's
     * symbols.
     */
    public String cachedText;

    public final OrderSide control;
    public final SecType accountSettings;

    /**
     * One Calendar shared by every row for formatting trade times.
     */
    public static final Calendar calendar = Calendar.getInstance();


    public TradesTableRow(TradeDetails order) {
        trade = order;
        // The side stays null for a special row or a trade without a side code; SecType falls back
        // to UNKNOWN only when there is no trade.
        control = order == null || order.getSide() == null ? null : (OrderSide.fromCode(order.getSide()));
        accountSettings = order != null ? SecType.fromCode(order.getSecTypeCode()) : SecType.UNKNOWN;
    }

    public SecType getSecType() {
        return accountSettings;
    }

    public String getDisplayName() {
        StringBuilder sbName = new StringBuilder();
        String name = getDisplayKey();
        // Joins the key and the description with one space and drops whichever is empty: key "ABC"
        // and description "X Corp" give "ABC X Corp", and neither gives an empty string.
        if (StringUtils.isNotEmpty(name)) {
            sbName.append(name);
        }
        String trading = trade != null ? trade.getDescription() : null;
        if (StringUtils.isNotEmpty(trading)) {
            if (sbName.length() > 0) {
                sbName.append(' ');
            }
            sbName.append(trading);
        }

        return sbName.toString();
    }

    @Override
    public String getId() {
        return trade != null ? trade.getId() : null;
    }

    public int getSideColor(final Context context) {
        // Reads the trade directly, so it needs a trade row.
        return DeviceUtils.getSideColor(trade.getSide(), context);
    }

    public String getTimeText() {
        return TimeFormatUtils.formatTime(trade.getTradeTime(), calendar);
    }

    public boolean isTradeRow() {
        return true;
    }

    /** A tap opens the trade's details: a trade row with a valid trade. */
    public boolean canOpenDetails() {
        // Special rows fail the first test, so their null trade is never read.
        return isTradeRow() && trade != null && trade.isValid();
    }

    /** The trade closed a position by liquidation. */
    public boolean isLiquidation() {
        return trade != null && trade.isLiquidation();
    }

    public OrderSide getControl() {
        return control;
    }

    @Override
    public String formatColumn(int field, ColumnDescriptor colInfo) {
        return (trade != null) ? trade.getFieldValue(field) : null;
    }

    @Override
    public String toString() {
        return "TradesTableRow[" + getDisplayKey() + ", TradeRow=" + isTradeRow() + ']';
    }

    @Override
    public boolean isActive2() {
        return trade != null && trade.isActive();
    }

    @Override
    public TradeDetails getTrade() {
        return trade;
    }

    /** The account the trade was made in; null for a special row. */
    public String getAccount() {
        return trade != null ? trade.getAccount() : null;
    }

    @Override
    public String getDisplayKey() {
        // Lookup order is the cached key, then the symbol, then the local symbol when the symbol
        // is empty; a futures trade with symbol "ABC" and local symbol "ABCH" gets the key "ABCH
        // ABC".
        String sym = cachedText;
        if (StringUtils.isEmpty(sym) && trade != null) {
            sym = trade.getSymbol();
            String loc = trade.getLocalSymbol();
            if (StringUtils.isEmpty(sym)) {
                // This fallback is worked out again on each call rather than cached.
                sym = loc;
            } else if (StringUtils.isNotEmpty(loc) && SecType.isFuturesCode(trade.getSecTypeCode())) {
                // only the combined futures key is cached
                cachedText = sym = loc + ' ' + sym;
            }
        }
        return sym;
    }

    public String getOrderRef() {
        return trade.getOrderRef();
    }

    /**
     * Has no trade, no side and SecType UNKNOWN, because it passes null to the trade constructor.
     */
    public abstract static class SpecialRow extends TradesTableRow {
        public SpecialRow() {
            super(null);
        }

        @Override
        public boolean isTradeRow() {
            return false;
        }

        /**
         * Lower ranks sort first among special rows in TradesAdapter's sorter, so NoDataRow (1)
         * comes before NotificationRow (3).
         */
        public abstract int getRank();

        /** The row's text (the notification row: its crypto symbol); none by default. */
        public String getText() {
            return null;
        }

        /** Hears the row's text being expanded or collapsed; none by default. */
        public ClarificationView.ToggleListener getAction() {
            return null;
        }
    }

    public static class NoDataRow extends SpecialRow {
        public String message;
        public int status;

        public NoDataRow(String msg) {
            message = msg;
            // Status 0 makes TradesCellAdapter centre the message.
            status = 0;
        }

        @Override
        public int getRank() {
            return 1;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }

    }

    public static class NotificationRow extends SpecialRow implements FilterTextChangedEvent.Highlightable {
        public final String text;
        public final ClarificationView.ToggleListener action;

        public NotificationRow(String text, ClarificationView.ToggleListener listener) {
            this.text = text;
            this.action = listener;
        }

        @Override
        public boolean isHighlighted() {
            // Always highlighted, so TradesAdapter reports the row as not enabled.
            return true;
        }

        @Override
        public int getRank() {
            return 3;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public ClarificationView.ToggleListener getAction() {
            // The listener that TradesAdapter passes is its onNotificationToggled.
            return action;
        }
    }
}
