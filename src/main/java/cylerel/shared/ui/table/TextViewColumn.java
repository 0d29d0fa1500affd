/*
 * Table adapter base that may own a TextView used as a placeholder. Before each refresh it resets
 * that view to getPlaceholderText, which is empty by default, and setTextView applies the text
 * immediately. applyTextColor gives the view the themed placeholder color.
 */
package cylerel.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import cylerel.activity.base.ActivityFeatures;

import cylerel.shared.util.BaseUIUtil;

import resources.ColorIds;

public abstract class TextViewColumn extends BaseTableAdapter {
    /**
     * The placeholder view may be null, and every method here checks for that before touching it.
     */
    public TextView textView;

    public TextViewColumn(Activity host, int headerViewId, TableLayout tableLayout) {
        super(host, headerViewId, tableLayout);
    }

    public TextViewColumn(ActivityFeatures fragment, int headerViewId, TableLayout tableLayout) {
        super(fragment, headerViewId, tableLayout);
    }

    public TextViewColumn(TableHost host, int headerViewId, TableLayout tableLayout) {
        super(host, headerViewId, tableLayout);
    }

    /**
     * setTextView does not call this, so callers apply the color separately.
     */
    public void applyTextColor() {
        if (textView != null) {
            textView.setTextColor(BaseUIUtil.getThemeColor(textView, ColorIds.placeholderText));
        }
    }

    @Override
    public void onBeforeRefresh() {
        if (textView != null) {
            textView.setText(getPlaceholderText());
        }
    }

    public String getPlaceholderText() {
        return "";
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        // The text is applied at once, so a newly attached view shows the placeholder without
        // waiting for the next refresh.
        onBeforeRefresh();
    }

    /**
     * Base default: the column reports itself as not hidden unless a subclass overrides this.
     */
    public boolean isHidden() {
        return false;
    }
}
