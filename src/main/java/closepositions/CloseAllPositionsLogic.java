package closepositions;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import account.Account;
import control.Control;
import cylerel.app.R;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderTypeConfig;
import editor.OrderTimeEditor;
import orders.CostReportSource;

/**
 * The body of the close-all-positions screen. For an account that must give manual order times
 * (Account.supportsManualCancelTime) it adds to the container a manual order time and a manual
 * cancel time field, restored from the saved texts or else set to the current time. It builds the
 * message source of the close-all order from the selected account and those times, or refuses
 * (a toast, null) when no account is chosen or a time is not a valid one.
 */
public class CloseAllPositionsLogic {
    public static final OrderTypeConfig MANUAL_TIME = new OrderTypeConfig() {
        @Override public boolean isManualOrderTimeSupported() {
            return true;
        }

        @Override public boolean isNewOrder() {
            return true;
        }
    };

    public final Activity m_activity;
    public final ViewGroup m_container;
    public final OrderTimeEditor m_orderTime;
    public final OrderTimeEditor m_cancelTime;

    public CloseAllPositionsLogic(Activity activity, ViewGroup container, String orderTime, String cancelOrderTime) {
        m_activity = activity;
        m_container = container;
        Account account = selectedAccount();
        if (container != null && Account.supportsManualCancelTime(account)) {
            m_orderTime = addTimeField(R.string.MANUAL_ORDER_TIME, account, orderTime);
            m_cancelTime = addTimeField(R.string.cap_manual_cancel_time, account, cancelOrderTime);
        } else {
            m_orderTime = null;
            m_cancelTime = null;
        }
    }

    private OrderTimeEditor addTimeField(int labelId, Account account, String savedText) {
        LinearLayout row = new LinearLayout(m_activity);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(m_activity);
        label.setText(labelId);
        row.addView(label);
        m_container.addView(row);
        OrderTimeEditor editor = new OrderTimeEditor(MANUAL_TIME, m_activity, row, OrderEntryPresenter.OrderEntryListener.EMPTY);
        if (savedText != null) {
            editor.setTimeText(savedText);
        } else {
            editor.setAccount(account);
        }
        return editor;
    }

    public static Account selectedAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    /** The manual order time typed, or null when the account needs none. */
    public String getOrderTime() {
        return m_orderTime != null ? m_orderTime.getTimeText() : null;
    }

    /** The manual cancel time typed, or null when the account needs none. */
    public String getCancelOrderTime() {
        return m_cancelTime != null ? m_cancelTime.getTimeText() : null;
    }

    /**
     * The close-all order of the selected account, or null (with a toast saying why) when no
     * account is chosen or a manual time does not parse.
     */
    public CostReportSource createMessageSource() {
        Account account = selectedAccount();
        if (Account.isUnspecified(account)) {
            Toast.makeText(m_activity, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show();
            return null;
        }
        if (m_orderTime != null && (m_orderTime.getTime() == null || m_cancelTime.getTime() == null)) {
            Toast.makeText(m_activity, R.string.cap_time_invalid, Toast.LENGTH_LONG).show();
            return null;
        }
        return new CostReportSource(account.getId(), getOrderTime(), getCancelOrderTime());
    }

    /** Fields stop taking input while the screen is not in front. */
    public void onResume() {
        setEnabled(true);
    }

    public void onPause() {
        setEnabled(false);
    }

    /** The typed times stay (they are saved with the screen); only the focus is given up. */
    public void onStop() {
        if (m_orderTime != null) {
            m_orderTime.m_field.clearFocus();
            m_cancelTime.m_field.clearFocus();
        }
    }

    private void setEnabled(boolean enabled) {
        if (m_orderTime != null) {
            m_orderTime.m_field.setEnabled(enabled);
            m_cancelTime.m_field.setEnabled(enabled);
        }
    }
}
