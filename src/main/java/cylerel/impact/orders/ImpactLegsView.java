package cylerel.impact.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contract.ConidExchange;
import control.OrderSide;
import control.Record;
import util.StringUtils;

/**
 * The legs of an option strategy, one line each: the leg's ratio (negative: sold) and contract,
 * with the leg's last price when its record has one.
 */
public class ImpactLegsView extends LinearLayout {

    public ImpactLegsView(Context context) {
        this(context, null);
    }

    public ImpactLegsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Shows the legs of the combo's record. */
    public void setLegs(Record combo) {
        update(combo, OrderSide.BUY);
    }

    /**
     * Shows the legs of the combo's record as an order of that side trades them: selling the
     * combo reverses each leg (a bought leg is sold and the other way round).
     */
    public void update(Record combo, OrderSide side) {
        removeAllViews();
        final int sign = side == OrderSide.SELL || side == OrderSide.SELL_SHORT ? -1 : 1;
        ConidExchange cx = combo.getConidExchange();
        if (cx == null) {
            return;
        }
        java.util.List<Record> records = combo.legs();
        int i = 0;
        for (ConidExchange.Leg leg : cx.getLegs()) {
            Record legRecord = i < records.size() ? records.get(i) : null;
            i++;
            String name = legRecord != null && StringUtils.isNotEmpty(legRecord.getSymbol())
                    ? legRecord.getSymbol() : leg.getConidEx().asString();
            String last = legRecord != null ? legRecord.getLastPrice() : null;
            TextView line = new TextView(getContext());
            final int ratio = sign * leg.getRatio();
            line.setText((ratio > 0 ? "+" : "") + ratio + " " + name
                    + (StringUtils.isNotEmpty(last) ? "  " + last : ""));
            addView(line);
        }
    }
}
