/*
 * Holds two radio buttons, shares and cash, inside one horizontal RadioGroup. The user's taps
 * reach the Listener through the group's checked-change callback, matched by the buttons'
 * generated ids. Shares is checked at construction, and isCashMode and setCashMode read and write
 * the same buttons.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Switch of the quantity wheel between shares and cash (an amount to spend); tells the listener
 * which mode the user picked.
 */
public class CashSwitchView extends LinearLayout {

    public interface Listener {
        void onCashModeSelected();

        void onSharesModeSelected();

        void onLimitSelected(double limit);
    }

    private final RadioButton m_shares;
    private final RadioButton m_cash;
    private Listener m_listener;

    public CashSwitchView(Context context) {
        this(context, null);
    }

    public CashSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(HORIZONTAL);
        m_shares = new RadioButton(context);
        m_cash = new RadioButton(context);
        // Generated ids are needed because the group reports the checked button by id, and the
        // callback compares against these.
        m_shares.setId(generateViewId());
        m_cash.setId(generateViewId());
        group.addView(m_shares);
        group.addView(m_cash);
        addView(group);
        // This is checked before the listener is attached and while m_listener is still null, so
        // the initial shares state reports nothing.
        m_shares.setChecked(true);
        group.setOnCheckedChangeListener((g, id) -> {
            // Changes made before setListener are ignored, not queued.
            if (m_listener == null) {
                return;
            }
            if (id == m_cash.getId()) {
                m_listener.onCashModeSelected();
            } else if (id == m_shares.getId()) {
                m_listener.onSharesModeSelected();
            }
        });
    }

    public void setLabels(CharSequence shares, CharSequence cash) {
        m_shares.setText(shares);
        m_cash.setText(cash);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public boolean isCashMode() {
        return m_cash.isChecked();
    }

    /**
     * Checking a button goes through the group, so a real change also reaches the listener.
     */
    public void setCashMode(boolean cash) {
        (cash ? m_cash : m_shares).setChecked(true);
    }
}
