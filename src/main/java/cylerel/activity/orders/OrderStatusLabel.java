/*
 * Drives an order screen's toolbar label: an optional prefix, a side-based status, then an amount
 * or a value, with a trailing icon and a click state. An OffsetListener on the AppBarLayout marks
 * the label scrolled whenever the bar's offset is nonzero and re-renders it. Scrolled shows status
 * plus valueText, with no icon and not clickable. Expanded shows status plus amountText, with the
 * icon and clickable unless lock() was called. The value, amount and prefix setters only store;
 * the text changes on the next setSide or offset change.
 */
package cylerel.activity.orders;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.appbar.AppBarLayout;

import cylerel.app.R;

import strings.ResourceStrings;

import utils.LogUtils;

public class OrderStatusLabel {

    public final LinearLayout container;
    public final int iconRes;
    public TextView labelView = null;
    public String statusText;
    public boolean locked;
    public boolean scrolled;
    public CharSequence valueText;
    public String amountText;
    public String prefix;

    public OrderStatusLabel(LinearLayout container, AppBarLayout appBarLayout, String valueText, int iconRes) {
        this.container = container;
        // If the first child is not a TextView the cast fails, the error is logged, and labelView
        // stays null; setTint and setLabelText check for that.
        try {
            labelView = (TextView) container.getChildAt(0);
        }
        catch (Exception e) {
            LogUtils.logError(e.getMessage());
        }
        this.iconRes = iconRes;
        this.valueText = valueText;

        appBarLayout.addOnOffsetChangedListener(new OffsetListener());
    }

    /** The label (text and icon) takes the toolbar's tint color (buy/sell toolbars), as applyTextColor. */
    public void setTint(int color) {
        if (labelView != null) {
            applyTextColor(color);
        }
    }

    public static void setScrolled(OrderStatusLabel orderStatusLabel, boolean scrolled) {
        orderStatusLabel.scrolled = scrolled;
    }

    public static void refresh(OrderStatusLabel orderStatusLabel) {
        orderStatusLabel.updateDisplay();
    }

    /**
     * No method clears locked, so after this updateDisplay never brings the icon or clickability
     * back, even when expanded.
     */
    public void lock() {
        locked = true;
        container.setClickable(false);
        applyIcon(false);
    }

    public boolean isScrolled() {
        return scrolled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    /**
     * 'B' gives Buy and 'S' gives Sell; any other character gives the generic order-status text,
     * and the label is redrawn at once.
     */
    public void setSide(char side) {
        switch (side) {
            case 'B':
                statusText = ResourceStrings.getString(R.string.BUY);
                break;
            case 'S':
                statusText = ResourceStrings.getString(R.string.SELL);
                break;
            default:
                statusText = ResourceStrings.getString(R.string.ORDER_STATUS);
        }
        updateDisplay();
    }

    public final void applyIcon(boolean use) {
        if (use) {
            labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(labelView.getContext(), iconRes), null);
            // The new drawable is tinted with the current text color so the icon matches the
            // label.
            applyTextColor(labelView.getCurrentTextColor());
        }
        else {
            labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void applyTextColor(int color) {
        labelView.setTextColor(color);
        final Drawable[] components = labelView.getCompoundDrawables();
        for (Drawable comp: components) {
            if (comp != null) {
                comp.setTint(color);
            }
        }
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    /** Text put before the status (e.g. "Order " before Buy / Sell). */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setLabelText(String status, CharSequence value) {
        // The prefix is added only when both it and the status are non-null; with prefix "Order ",
        // status "Buy" and value "100" the label reads "Order Buy 100".
        if (prefix != null && status != null) {
            status = prefix + status;
        }
        if (labelView != null) {
            if (value != null) {
                labelView.setText(String.format("%s %s", status, value));
            }
            else {
                labelView.setText(status);
            }
        }
    }

    public final void updateDisplay() {
        if (isScrolled()) {
            setLabelText(statusText, valueText);
            applyIcon(false);
            container.setClickable(false);
        }
        else {
            setLabelText(statusText, amountText);
            if (!isLocked()) {
                applyIcon(true);
                container.setClickable(true);
            }
        }
    }

    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at -1 so that an initial offset of 0 counts as a change and the expanded state is
         * drawn.
         */
        public int lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Repeated callbacks with the same offset are ignored; offset 0 means fully expanded,
            // and any other value counts as scrolled.
            if (offset != lastOffset) {
                lastOffset = offset;
                setScrolled(OrderStatusLabel.this, offset != 0);
                refresh(OrderStatusLabel.this);
            }
        }

    }
}
