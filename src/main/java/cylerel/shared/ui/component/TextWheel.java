package cylerel.shared.ui.component;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Wheel panel for a typed value (quantity or cash amount): a label, a text field set up by the
 * editor settings, and an optional cash / shares switch. Its value is the typed number.
 */
public class TextWheel extends ListenableWheel {

    /**
     * How the text field takes input.
     */
    public static class EditorSettings {
        public final int inputType;
        public final int maxLength;
        public final String hint;

        public EditorSettings(int inputType, int maxLength, String hint) {
            this.inputType = inputType;
            this.maxLength = maxLength;
            this.hint = hint;
        }

        public static EditorSettings decimal() {
            return new EditorSettings(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 16, null);
        }
    }

    private final TextView m_label;
    private final EditText m_text;
    private final SwitchCompat m_cashSwitch;

    public TextWheel(ViewGroup container) {
        super(container);
        LinearLayout panel = new LinearLayout(container.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        m_label = new TextView(container.getContext());
        m_text = new EditText(container.getContext());
        m_text.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        m_cashSwitch = new SwitchCompat(container.getContext());
        m_cashSwitch.setVisibility(android.view.View.GONE);
        panel.addView(m_label);
        panel.addView(m_text);
        panel.addView(m_cashSwitch);
        container.addView(panel);
        // the keyboard's done key takes the typed value (the dialog commits it)
        m_text.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                confirm();
                return true;
            }
            return false;
        });
    }

    public void configure(EditorSettings settings, String label, boolean sharesSwitch, boolean enabled) {
        EditorSettings s = settings != null ? settings : EditorSettings.decimal();
        m_text.setInputType(s.inputType);
        if (s.maxLength > 0) {
            m_text.setFilters(new android.text.InputFilter[] {new android.text.InputFilter.LengthFilter(s.maxLength)});
        }
        m_text.setHint(s.hint);
        m_label.setText(label);
        m_cashSwitch.setVisibility(sharesSwitch ? android.view.View.VISIBLE : android.view.View.GONE);
        m_text.setEnabled(enabled);
        m_cashSwitch.setEnabled(enabled);
    }

    /**
     * A decimal input whose cash / shares switch tells the listener which mode the user picked.
     */
    public void configure(CashSwitchView.Listener listener, String label, boolean sharesSwitch, boolean enabled) {
        configure((EditorSettings) null, label, sharesSwitch, enabled);
        setOnSwitchListener(listener == null ? null : (button, cash) -> {
            if (cash) {
                listener.onCashModeSelected();
            } else {
                listener.onSharesModeSelected();
            }
        });
    }

    /**
     * Cash or shares shown by the switch (when it is shown).
     */
    public void setSwitchState(boolean cash, boolean sharesSwitch) {
        m_cashSwitch.setChecked(cash);
        m_cashSwitch.setVisibility(sharesSwitch ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public void setOnSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        m_cashSwitch.setOnCheckedChangeListener(listener);
    }

    public boolean isCashMode() {
        return m_cashSwitch.isChecked();
    }

    /**
     * Shows the value; in edit mode the cursor goes to its end for typing.
     */
    public void setValueText(String value, boolean editMode) {
        m_text.setText(value);
        if (editMode) {
            m_text.requestFocus();
            m_text.setSelection(m_text.length());
        }
    }

    @Override
    public Object getValue() {
        // the dialog hands the value on as a number: the typed text parsed, null when it is none
        try {
            return Double.valueOf(m_text.getText().toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String format(double value) {
        return PriceWheel.formatWithStep(value, getStep(), true);
    }

    @Override
    public void refresh() {
        // a typed value has no wheel of values
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        m_text.setEnabled(active);
    }
}
