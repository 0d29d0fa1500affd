/*
 * Tags the special rows of the order entry drop-downs, each with a numeric id and the display text
 * it is matched by; getByDisplayName maps a row's text back to its type, and ordinary rows come
 * out as NORMAL.
 */
package cylerel.shared.activity.orders;

import orders.OrderTypeToken;
import orders.TimeInForce;

import util.StringUtils;

/**
 * Types of the rows in the order entry drop-downs.
 */
enum DropDownRowType {
    NORMAL(0, ""),
    IBOT_KEY(1, OrderTypeToken.IBOT.getDescription()),
    TIF_ORTH(2, TimeInForce.ORTH.getDescription()),
    EDIT_PRESET(3, OrderTypeToken.EDIT_PRESET.getDescription()),
    DECISION_MAKER(4, DecisionMakerRow.KEY.getDescription()),
    MIDPRICE(5, OrderTypeToken.MIDPRICE.getDescription()),
    TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getDescription()),
    ORDER_TYPE_IBALGO(7, OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.getDescription()),
    ;

    private final String m_displayString;

    private final int m_id;

    DropDownRowType(int id, String displayString) {
        m_id = id;
        m_displayString = displayString;
    }

    /**
     * Returns a row type for the given display string, {@link #NORMAL} if none matches
     */
    public static DropDownRowType getByDisplayName(String displayString) {
        // Checks in declaration order, so an empty string matches NORMAL's empty text first; any
        // text no row carries also gives NORMAL.
        for (DropDownRowType rowType : values() ) {
            if (StringUtils.areEqual(rowType.displayString(), displayString) ) {
                return rowType;
            }
        }
        return NORMAL;
    }

    public String displayString() {
        return m_displayString;
    }

    public int id() {
        return m_id;
    }
}
