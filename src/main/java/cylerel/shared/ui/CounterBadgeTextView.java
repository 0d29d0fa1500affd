/*
 * Styles itself in the constructor as white text on a red rounded background. Every text change
 * goes through the setText override, so visibility always follows the current text, and setCount
 * turns numbers into that text.
 */
package cylerel.shared.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small round badge with a count (e.g. unread notifications). It hides itself while its text is
 * empty or "0".
 */
public class CounterBadgeTextView extends AppCompatTextView {

    public CounterBadgeTextView(Context context) {
        this(context, null);
    }

    public CounterBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(0xFFD50000);
        // A radius far larger than the view's half height gives fully rounded ends.
        badge.setCornerRadius(100);
        setBackground(badge);
        // Converts 4 dp of horizontal padding into pixels; for example, density 2.0 gives 8 px.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        // Applies visibility to the text the view starts with, including text set from XML
        // attributes.
        updateVisibility(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateVisibility(text);
    }

    /** Colours the badge with the theme colour of that attribute (e.g. R.attr.bg_red). */
    public void setBadgeColorAttr(int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        // Nothing changes if the theme lacks the attribute or if the background is no longer a
        // GradientDrawable.
        if (getContext().getTheme().resolveAttribute(attr, value, true) && getBackground() instanceof GradientDrawable) {
            // A reference to a colour resource is resolved through ContextCompat; a literal colour
            // arrives directly in value.data.
            int color = value.resourceId != 0 ? androidx.core.content.ContextCompat.getColor(getContext(), value.resourceId) : value.data;
            ((GradientDrawable) getBackground()).setColor(color);
        }
    }

    public void setCount(int count) {
        // A count of zero or below becomes empty text and hides the badge; for example, 3 shows
        // "3", while 0 or -1 hides it.
        setText(count > 0 ? String.valueOf(count) : "");
    }

    private void updateVisibility(CharSequence text) {
        // contentEquals compares characters, so a styled "0" hides the badge too, while "00" or "
        // 0" still shows it.
        boolean empty = text == null || text.length() == 0 || "0".contentEquals(text);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
