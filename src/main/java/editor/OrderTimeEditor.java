package editor;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import account.Account;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderTypeConfig;

/**
 * The field for the time of an order (e.g. the time an order is to be placed or triggered): a
 * text field in the given container, "yyyyMMdd HH:mm:ss" in the account's time zone. It can be
 * typed only when the order type config supports a manual order time. Setting the account fills
 * in the current time there.
 */
public class OrderTimeEditor {

    public static final String FORMAT = "yyyyMMdd HH:mm:ss";

    public final OrderTypeConfig config;
    public final OrderEntryPresenter.OrderEntryListener listener;
    public final EditText m_field;
    public Account m_account;

    public OrderTimeEditor(OrderTypeConfig config, Activity activity, android.view.View container,
                           OrderEntryPresenter.OrderEntryListener listener) {
        this.config = config;
        this.listener = listener;
        m_field = new EditText(activity);
        m_field.setInputType(InputType.TYPE_CLASS_DATETIME);
        m_field.setHint(FORMAT);
        m_field.setEnabled(config == null || config.isManualOrderTimeSupported());
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(m_field);
        }
    }

    /** The account the time is entered for: the field starts at its current time. */
    public void setAccount(Account account) {
        m_account = account;
        SimpleDateFormat f = new SimpleDateFormat(FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        m_field.setText(f.format(new Date()));
    }

    public void setTimeText(String text) {
        m_field.setText(text);
    }

    public String getTimeText() {
        return m_field.getText().toString();
    }

    /** The entered time in ms since the epoch (read in FORMAT, device time zone); null when empty or not a time. */
    public Long getTime() {
        String text = getTimeText().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            Date d = new SimpleDateFormat(FORMAT, Locale.US).parse(text);
            return d != null ? d.getTime() : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
