/*
 * Builds a tooltip bubble's content once, in the constructor, either in code (title, text,
 * optional icon and close text) or by inflating a layout and filling its optional views.
 * Tooltip.show places that content in a popup. This class's show then sets a stroked circle or
 * rectangle as the anchor's foreground. hide puts the saved foreground back before the popup
 * closes. The close text calls dismiss, which goes through hide, so the close action runs after
 * the anchor is restored.
 */
package cylerel.shared.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylerel.app.R;
import resources.ViewIds;

/**
 * Tooltip with a title and a text (or styled text), optionally an icon, in a bubble of a given
 * colour; from a layout (with views tooltip_title, tooltip_text and the close text ee) or built in
 * code. While shown, the anchor can be highlighted with a circle or a rectangle.
 */
public class TextTooltip extends Tooltip {

    /**
     * NONE leaves the anchor untouched; CIRCULAR draws an oval stroke; RECTANGULAR draws a rounded
     * rectangle stroke.
     */
    public enum HighlightMode { NONE, CIRCULAR, RECTANGULAR }

    private final View m_contentView;
    private final HighlightMode m_highlightMode;
    private final Integer m_accentColor;
    /**
     * The highlighted anchor and the foreground it had before, kept so hide can restore it; both
     * are null while no highlight is applied.
     */
    private View m_anchor;
    private Drawable m_anchorForeground;

    public TextTooltip(Context context, String title, String text, int bubbleTextColor,
                       HighlightMode highlightMode, TooltipType type, boolean showClose) {
        // iconRes 0 means the title gets no icon.
        this(context, 0, title, text, bubbleTextColor, highlightMode, type, showClose);
    }

    public TextTooltip(Context context, int iconRes, String title, String text, int bubbleTextColor,
                       HighlightMode highlightMode, TooltipType type, boolean showClose) {
        super(context, type, Gravity.START);
        // A null mode counts as NONE, so show compares it without a null check.
        m_highlightMode = highlightMode != null ? highlightMode : HighlightMode.NONE;
        // Code-built bubbles have no accent, so show strokes the highlight with its fixed fallback
        // colour.
        m_accentColor = null;
        m_contentView = buildContent(context, iconRes, title, text, bubbleTextColor, showClose);
    }

    public TextTooltip(Context context, String title, String text, CharSequence styledText, int bubbleTextColor,
                       HighlightMode highlightMode, TooltipType type, int layoutId, int backgroundColor,
                       Integer accentColor, boolean showClose) {
        super(context, type, Gravity.START);
        m_highlightMode = highlightMode != null ? highlightMode : HighlightMode.NONE;
        m_accentColor = accentColor;
        // Inflated without a parent, so the layout's root layout params are not applied until the
        // popup hosts it.
        View content = LayoutInflater.from(context).inflate(layoutId, null, false);
        TextView titleView = content.findViewById(R.id.tooltip_title);
        TextView textView = content.findViewById(R.id.tooltip_text);
        TextView closeView = content.findViewById(ViewIds.ee);
        // Each view is optional: a layout lacking one of these ids just skips that part.
        if (titleView != null) {
            titleView.setText(title);
            // A null or empty title hides the title view instead of leaving a blank line.
            titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            titleView.setTextColor(bubbleTextColor);
        }
        if (textView != null) {
            // styledText wins over text when both are given.
            textView.setText(styledText != null ? styledText : text);
            textView.setTextColor(bubbleTextColor);
        }
        if (closeView != null) {
            closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
            // The close text takes the accent colour when there is one, else the bubble's text
            // colour.
            closeView.setTextColor(accentColor != null ? accentColor : bubbleTextColor);
            // Goes through dismiss rather than hide, so the close action set with setOnCloseAction
            // also runs.
            closeView.setOnClickListener(v -> dismiss());
        }
        // backgroundColor replaces the inflated layout's own background with a rounded bubble.
        content.setBackground(bubble(backgroundColor));
        m_contentView = content;
    }

    private View buildContent(Context context, int iconRes, String title, String text, int textColor, boolean showClose) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 12dp in pixels: at density 2.0 this is 24px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setId(R.id.tooltip_title);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        if (iconRes != 0) {
            // A relative start drawable, so the icon sits before the title in right-to-left
            // layouts too.
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        layout.addView(titleView);
        TextView textView = new TextView(context);
        textView.setId(R.id.tooltip_text);
        textView.setText(text);
        textView.setTextColor(textColor);
        layout.addView(textView);
        if (showClose) {
            TextView close = new TextView(context);
            close.setId(ViewIds.ee);
            close.setText(android.R.string.ok);
            close.setTextColor(textColor);
            close.setGravity(Gravity.END);
            close.setOnClickListener(v -> dismiss());
            layout.addView(close);
        }
        // Code-built bubbles get a fixed colour; only the layout constructor takes one.
        layout.setBackground(bubble(0xE0202020));
        return layout;
    }

    private Drawable bubble(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // 8dp corners: 16px at density 2.0.
        d.setCornerRadius(8 * getContext().getResources().getDisplayMetrics().density);
        return d;
    }

    @Override
    public View getContentView() {
        return m_contentView;
    }

    public HighlightMode getHighlightMode() {
        return m_highlightMode;
    }

    /**
     * Corner radius of the anchor highlight (CIRCULAR uses it as the circle's radius).
     */
    public int getHighlightRadius() {
        // 24dp, e.g. 72px at density 3.0.
        return (int) (24 * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
        // Checked after super.show, which returns early for a null anchor, so the highlight is
        // only applied once the popup is up.
        if (anchor != null && m_highlightMode != HighlightMode.NONE && isShowing()) {
            GradientDrawable highlight = new GradientDrawable();
            highlight.setShape(m_highlightMode == HighlightMode.CIRCULAR ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            if (m_highlightMode == HighlightMode.RECTANGULAR) {
                highlight.setCornerRadius(getHighlightRadius());
            }
            // A 2dp stroke, 6px at density 3.0.
            int width = (int) (2 * getContext().getResources().getDisplayMetrics().density);
            highlight.setStroke(width, m_accentColor != null ? m_accentColor : 0xFF2196F3);
            m_anchor = anchor;
            // Saved before it is replaced, so hide can put the anchor's own foreground back.
            m_anchorForeground = anchor.getForeground();
            anchor.setForeground(highlight);
        }
    }

    @Override
    public void hide() {
        // Restores the anchor before the popup closes; clearing the fields makes a second hide
        // skip the restore.
        if (m_anchor != null) {
            m_anchor.setForeground(m_anchorForeground);
            m_anchor = null;
            m_anchorForeground = null;
        }
        super.hide();
    }
}
