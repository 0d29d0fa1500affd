/*
 * Base holder for a cell that shows one text value. The constructor finds the TextView by id and
 * records its text size once. bind stores the row and sets the view's text from getDisplayText,
 * which by default returns the subclass's formatValue.
 */
package cylerel.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import model.BaseColumnModel;

import cylerel.shared.util.BaseUIUtil;

public abstract class TextCellHolder extends RowHolder {
    public final TextView valueView;
    public final float textSize;
    /**
     * The last row passed to bind; null until the first bind.
     */
    public BaseColumnModel row;

    public TextCellHolder(View item, int valueResId) {
        super(item);
        this.valueView = BaseUIUtil.findTextView(item, valueResId);
        // Read once at construction, so a later change to the view's text size is not reflected
        // here.
        this.textSize = getValueView().getTextSize();
    }

    @Override
    public void bind(BaseColumnModel model) {
        this.row = model;
        valueView.setText(getDisplayText(model));
    }

    /**
     * Subclasses can override this to return styled text instead of the plain formatValue string.
     */
    public CharSequence getDisplayText(BaseColumnModel model) {
        return formatValue(model);
    }

    public abstract String formatValue(BaseColumnModel model);

    public BaseColumnModel getRow() { return row; }

    public float getTextSize2() { return textSize; }

    public TextView getValueView() { return valueView; }
}
