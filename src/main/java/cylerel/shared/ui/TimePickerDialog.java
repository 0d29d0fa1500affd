/*
 * Alert dialog that wraps a TimePickerPanel with OK and Cancel buttons, both handled by this
 * class's onClick. OK clears focus from the panel and passes the hour, minute and second to the
 * listener; Cancel cancels the dialog. The three values are also saved to and restored from the
 * instance state bundle under the keys hour, minute and second.
 */
package cylerel.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import res.StringIds;
import strings.ResourceStrings;

public abstract class TimePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener {

    public interface TimeSetListener {
        void onTimeSet(int hour, int minute, int second);
    }

    public final TimePickerPanel timePicker;
    public final TimeSetListener listener;

    public static int getDialogThemeId(Context context) {
        TypedValue outValue = new TypedValue();
        // resourceId stays 0 when the theme does not define timePickerDialogTheme.
        context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    public TimePickerDialog(Context context,
                            TimeSetListener listener, int hours, int mins, int secs,
                            boolean is24Hour) {
        super(context, getDialogThemeId(context));
        this.listener = listener;
        // Building the panel also installs its layout as this dialog's view through setView.
        this.timePicker = new TimePickerPanel(context, is24Hour, this);
        // In 12-hour mode setHour also sets the am/pm picker.
        timePicker.setHour(hours);
        timePicker.setMinute(mins);
        timePicker.setSecond(secs);
        this.setButton(BUTTON_POSITIVE, ResourceStrings.getString(StringIds.ok), (DialogInterface.OnClickListener) this);
        this.setButton(BUTTON_NEGATIVE, ResourceStrings.getString(StringIds.cancel), (DialogInterface.OnClickListener) this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
                // Clearing focus first lets a NumberPicker commit text typed into it before the
                // values are read.
                timePicker.clearFocus();
                listener.onTimeSet(timePicker.getHour(), timePicker.getMinute(), timePicker.getSecond());
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 for a missing key, so a bundle without these entries restores 0:00:00.
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        int second = savedInstanceState.getInt("second");
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", timePicker.getHour());
        state.putInt("minute", timePicker.getMinute());
        state.putInt("second", timePicker.getSecond());
        return state;
    }
}
