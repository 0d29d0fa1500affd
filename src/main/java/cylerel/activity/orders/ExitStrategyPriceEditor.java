/*
 * Price editor built on the shared spinner editor: it returns its selection as a Double,
 * right-aligns its text field with no padding, and passes each text change to an optional
 * ValueConsumer.
 */
package cylerel.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import cylerel.shared.ui.editor.PriceSpinnerAdapter;
import cylerel.shared.ui.editor.TwsSpinnerEditor;
import cylerel.shared.util.ValueConsumer;

public class ExitStrategyPriceEditor extends TwsSpinnerEditor<PriceSpinnerAdapter> {

    /**
     * Optional; while it is null, text changes are not reported to anyone. It is set through
     * setTextChangeListener or assigned directly.
     */
    public ValueConsumer textChangeListener;

    @Override
    public Double getSelection() {
        return (Double)super.getSelection();
    }

    public ExitStrategyPriceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextChangeListener(ValueConsumer textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    @Override
    public void clearFocus() {
        // Drops focus from the inner text field first, then lets the base editor clear its own
        // focus.
        editText.clearFocus();
        super.clearFocus();
    }

    @Override
    public void configureView(Context context, AttributeSet attrs, int spinnerMode,
                              View anchorView, ListView popupListView)
    {
        super.configureView(context, attrs, spinnerMode, anchorView, popupListView);
        // Runs after the base configuration, so end alignment and zero padding replace whatever
        // the base setup applied to the text field.
        final int alignment = View.TEXT_ALIGNMENT_VIEW_END;
        editText.setTextAlignment(alignment);
        editText.setPadding(0,0,0,0);
    }

    @Override
    public void onTextChanged(CharSequence s) {
        if (textChangeListener != null) {
            textChangeListener.accept(s);
        }
    }
}
