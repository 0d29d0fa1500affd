/*
 * Combines a text field with a ListPopupWindow of the adapter's choices. Picking a choice writes
 * that choice's text into the field, and getSelection parses the field's text on every call, so
 * the text is the only state. A long press on the field opens the drop-down, and each text change
 * is passed to the onTextChanged hook.
 */
package cylerel.shared.ui.editor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

/**
 * Editable spinner: a text field for typing a value and a drop-down of the adapter's choices.
 * The selection is the adapter's value of the text (null when it is no valid value).
 */
public class TwsSpinnerEditor<A extends SpinnerEditorAdapter> extends LinearLayout {
    public static final int MODE_DROPDOWN = 1;

    public final EditText editText;
    private A m_adapter;
    private ListPopupWindow m_popup;

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        // Width 0 with weight 1 lets the field take whatever width the row has left.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The drop-down is anchored under the whole editor, not just the field.
        configureView(context, attrs, MODE_DROPDOWN, this, null);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also runs for text written by setSelection, not only for typing.
                TwsSpinnerEditor.this.onTextChanged(s);
            }
        });
    }

    /**
     * Sets up the drop-down under anchorView (popupListView: a list to use instead, or null).
     */
    public void configureView(Context context, AttributeSet attrs, int spinnerMode, View anchorView, ListView popupListView) {
        // Each call makes a new popup, so an adapter set earlier must be set again with setAdapter
        // to appear in it.
        m_popup = new ListPopupWindow(context);
        m_popup.setAnchorView(anchorView);
        m_popup.setModal(true);
        m_popup.setOnItemClickListener((parent, view, position, id) -> {
            if (m_adapter != null) {
                // The choice goes through toText so the field holds text that parse reads back;
                // for example, a NumberSpinnerAdapter with 2 decimals writes "1.50" for 1.5.
                setSelection(m_adapter.toText(m_adapter.getItem(position)));
            }
            m_popup.dismiss();
        });
        editText.setOnLongClickListener(v -> {
            showDropDown();
            return true;
        });
    }

    public void showDropDown() {
        // Without an adapter, or while disabled, the long press is still consumed but shows
        // nothing.
        if (m_adapter != null && isEnabled()) {
            m_popup.show();
        }
    }

    /**
     * Called with the text after each change.
     */
    public void onTextChanged(CharSequence s) {
    }

    public void setAdapter(A adapter) {
        m_adapter = adapter;
        m_popup.setAdapter(adapter);
    }

    public A getAdapter() {
        return m_adapter;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSelection(String text) {
        editText.setText(text);
        // Puts the cursor after the new text.
        editText.setSelection(editText.length());
    }

    public Object getSelection() {
        // Text that is not a valid value, such as an out-of-range number, yields null.
        return m_adapter != null ? m_adapter.parse(editText.getText().toString()) : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
}
