package cylerel.shared.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import cylerel.app.R;
import cylerel.shared.ui.AlertDialogFragment;

import strings.ResourceStrings;

/**
 * Asks for the manual order time of accounts that must state it (Account.supportsManualCancelTime):
 * the time of day the instruction was given, today, picked on a clock. getValuesInMilliSeconds is
 * that moment in epoch milliseconds. The listener (createOnAlertDialogFragmentListener) runs the
 * positive action on OK, the negative one on cancel.
 */
public class ManualCancelTimeDialog extends AlertDialogFragment {
    private static final String HOUR = "manualCancelTime.hour";
    private static final String MINUTE = "manualCancelTime.minute";

    private int m_hour = -1;
    private int m_minute = -1;

    /** The listener running positive on the positive button, negative on the other button or a cancel, dismiss on dismiss. */
    public static Listener createOnAlertDialogFragmentListener(final Runnable positive, final Runnable negative, final Runnable dismiss) {
        return new Listener() {
            @Override
            public void onDialogDismissed(int dialogId, DialogInterface dialog) {
                if (dismiss != null) {
                    dismiss.run();
                }
            }

            @Override
            public void onDialogCancelled(int dialogId, DialogInterface dialog) {
                if (negative != null) {
                    negative.run();
                }
            }

            @Override
            public void onDialogButtonClicked(int dialogId, DialogInterface dialog, int buttonId) {
                Runnable action = buttonId == DialogInterface.BUTTON_POSITIVE ? positive : negative;
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    /** Title "Manual order time", OK and Cancel. */
    public void setInitialArguments() {
        setInitialArguments(new Bundle(), R.string.MANUAL_ORDER_TIME, android.R.string.ok);
    }

    /** args plus the title and positive button texts (and Cancel). */
    public void setInitialArguments(Bundle args, int titleRes, int positiveRes) {
        Bundle bundle = createFragmentBundle(0, ResourceStrings.getString(titleRes), null,
                ResourceStrings.getString(positiveRes), ResourceStrings.getString(android.R.string.cancel));
        if (args != null) {
            bundle.putAll(args);
        }
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar now = Calendar.getInstance();
        m_hour = savedInstanceState != null ? savedInstanceState.getInt(HOUR, now.get(Calendar.HOUR_OF_DAY)) : now.get(Calendar.HOUR_OF_DAY);
        m_minute = savedInstanceState != null ? savedInstanceState.getInt(MINUTE, now.get(Calendar.MINUTE)) : now.get(Calendar.MINUTE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        TimePicker picker = new TimePicker(requireContext());
        picker.setIs24HourView(true);
        picker.setHour(m_hour);
        picker.setMinute(m_minute);
        picker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            m_hour = hourOfDay;
            m_minute = minute;
        });
        dialog.setView(picker);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(HOUR, m_hour);
        outState.putInt(MINUTE, m_minute);
    }

    /** The picked time of day, today, in epoch milliseconds (now when nothing was picked yet). */
    public Long getValuesInMilliSeconds() {
        Calendar time = Calendar.getInstance();
        if (m_hour >= 0 && m_minute >= 0) {
            time.set(Calendar.HOUR_OF_DAY, m_hour);
            time.set(Calendar.MINUTE, m_minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
        }
        return time.getTimeInMillis();
    }
}
