package cylerel.shared.activity.dalvarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * One item of the order price wheel (layout price_wheel_item): the price text and, beside it, a
 * label that names the market price the item equals (bid, ask or last); the item equal to the
 * field's value is shown selected.
 */
public class PriceWheelTextViewContainer extends LinearLayout {
    private TextView m_text;
    private TextView m_label;

    public PriceWheelTextViewContainer(Context context) {
        super(context);
    }

    public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void findChildren() {
        if (m_text == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    if (m_text == null) {
                        m_text = (TextView) child;
                    } else if (m_label == null) {
                        m_label = (TextView) child;
                    }
                }
            }
        }
    }

    /** The price text of the item. */
    public TextView getTextView() {
        findChildren();
        return m_text;
    }

    /** Marks the item by the market prices it equals (null: no such price) and by the selected value. */
    public void bindPrices(String bid, String ask, String last, String selectedValue, String closePrice) {
        TextView text = getTextView();
        if (text == null) {
            return;
        }
        String price = text.getText() != null ? text.getText().toString().trim() : "";
        String label = null;
        if (!price.isEmpty()) {
            if (StringUtils.areEqual(price, bid)) {
                label = ResourceStrings.getString(StringIds.bid);
            } else if (StringUtils.areEqual(price, ask)) {
                label = ResourceStrings.getString(StringIds.ask);
            } else if (StringUtils.areEqual(price, last)) {
                label = ResourceStrings.getString(StringIds.last);
            }
        }
        if (m_label != null) {
            m_label.setText(label != null ? label.toUpperCase() : "");
            m_label.setVisibility(label != null ? View.VISIBLE : View.GONE);
        }
        setSelected(!price.isEmpty() && StringUtils.areEqual(price, selectedValue != null ? selectedValue.trim() : null));
    }

    /**
     * The value view of a market price row shows the close price that price is compared with
     * (hidden while there is none).
     */
    public static void applyChange(String closePrice, TextView valueView) {
        if (valueView == null) {
            return;
        }
        boolean hasClose = StringUtils.isNotEmpty(closePrice);
        valueView.setText(hasClose ? closePrice : "");
        valueView.setVisibility(hasClose ? View.VISIBLE : View.GONE);
    }
}
