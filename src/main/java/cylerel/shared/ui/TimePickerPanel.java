package cylerel.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

import resources.LayoutIds;
import resources.ViewIds;

/* Hour, minute and second spinners shown as a panel in a dialog.
 *
 * In |is24Hour| mode hours run from 0 till 23 (1 till 24 for a 'k' pattern).
 * In 12-hour mode hours run from 1 till 12 (0 till 11 for a 'K' pattern) next to an am/pm picker.
 */
public class TimePickerPanel {
    public final View rootView;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    public final NumberPicker amPmPicker;
    public final TextView amLabel;
    public final TextView pmLabel;

    public final Locale locale;
    public char hourFormatChar;

    public final boolean is24HourFlag;
    public boolean isPm;

    public final boolean is24Hour() {
        return is24HourFlag;
    }

    /**
     * Inflates the panel and makes it the dialog's view. The calls at the end of this constructor
     * must stay in order: initTimeFormat sets hourFormatChar, which updateHourRange reads.
     */
    public TimePickerPanel(Context ctx, boolean is24HourFlag, AlertDialog dialog) {
        rootView = LayoutInflater.from(ctx).inflate(LayoutIds.time_picker_panel, null);
        dialog.setView(rootView);

        this.is24HourFlag = is24HourFlag;

        // This locale supplies both the am/pm strings and the best time pattern used for the
        // labels and the hour letter.
        locale = ctx.getResources().getConfiguration().locale;
        final String[] amPmStrings = DateFormatSymbols.getInstance(locale).getAmPmStrings();

        this.hourPicker = rootView.findViewById(ViewIds.hour_picker);
        this.hourPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (!is24Hour()) {
                // A step between 11 and 12 (11 and 0 for a 'K' pattern) in either direction
                // crosses the half of the day, so am/pm flips. A wrap such as 12 to 1 does not
                // flip it.
                int top = hourFormatChar == 'K' ? 0 : 12;
                if ((oldVal == 11 && newVal == top) || (oldVal == top && newVal == 11)) {
                    isPm = !isPm;
                    updateAmPmPicker();
                    }
                }
            }
        });

        this.minutePicker = rootView.findViewById(ViewIds.minute_picker);
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setOnLongPressUpdateInterval(100);
        // minute numberpicker needs valuechange listener as well because we want to move hour value
        // as well as minute value
        this.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only a wrap between 59 and 0 moves the hour; other steps change the minute
                // alone.
                handleMinuteOverflow(oldVal, newVal);
            }
        });

        this.secondPicker = rootView.findViewById(ViewIds.second_picker);
        this.secondPicker.setMinValue(0);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setOnLongPressUpdateInterval(100);
        // second numberpicker needs valuechange listener as well because we want to move minute value
        // as well (according to seconds value)
        this.secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                int minValue = secondPicker.getMinValue();
                int maxValue = secondPicker.getMaxValue();
                // Only a wrap of seconds between 59 and 0 carries into minutes. The old and new
                // minute are passed on so that a minute wrap can carry into the hour as well, e.g.
                // 10:59:59 stepping to 11:00:00.
                if (oldVal == maxValue && newVal == minValue) {
                    int minutes = minutePicker.getValue();
                    // When the minute picker wraps, 59 + 1 lands on 0 and handleMinuteOverflow
                    // sees the 59 to 0 pair.
                    minutePicker.setValue(minutes + 1);
                    handleMinuteOverflow(minutes, minutePicker.getValue());
                }
                else if (oldVal == minValue && newVal == maxValue) {
                    int minutes = minutePicker.getValue();
                    minutePicker.setValue(minutes - 1);
                    handleMinuteOverflow(minutes, minutePicker.getValue());
                }
            }
        });

        this.amPmPicker = rootView.findViewById(ViewIds.am_pm_picker);
        this.amPmPicker.setMinValue(0);
        this.amPmPicker.setMaxValue(1);
        this.amPmPicker.setDisplayedValues(amPmStrings);
        this.amPmPicker.setOnValueChangedListener(
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    picker.requestFocus();
                    isPm = !isPm;
                    updateAmPmPicker();
                }
            });

        this.amLabel = rootView.findViewById(ViewIds.hour_separator);
        this.pmLabel = rootView.findViewById(ViewIds.minute_separator);

        // initLabels and initTimeFormat both read locale and is24HourFlag, so they run after those
        // fields are set. updateAmPmPicker runs last so it can hide or set the am/pm picker.
        initLabels();
        initTimeFormat();
        updateHourRange();
        updateAmPmPicker();
    }

    public void clearFocus() {
        rootView.clearFocus();
    }

    /**
     * Updates hour picker max and min values if scale is changed from 24h to 12- and vice versa
     */
    public final void updateHourRange() {
        if (is24Hour()) {
            if (hourFormatChar == 'k') {
                // k is used as a placeholder to start day from 24h clock instead of 0h
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(24);
            } else {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(23);
            }
        } else {
            if (hourFormatChar == 'K') {
                // K is used as a placeholder to start day from 0h clock instead of 1h
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(11);
            } else {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(12);
            }
        }
    }

    /**
     * Utility method to handle situations when time values goes over their accepted values
     * for ex. minutes > 59
     */
    public final void handleMinuteOverflow(int oldVal, int newVal) {
        // This carries only on a wrap between the picker's max and min. NumberPicker.setValue does
        // not fire the hour listener, so the 11/12 am/pm flip is repeated here, e.g. 11:59 to
        // 12:00 flips.
        int minValue = minutePicker.getMinValue();
        int maxValue = minutePicker.getMaxValue();
        if (oldVal == maxValue && newVal == minValue) {
            int hours = hourPicker.getValue();
            int hoursNew = hours + 1;
            if (!is24Hour() && hoursNew == 12) {
                isPm = !isPm;
                updateAmPmPicker();
            }
            // hoursNew can fall outside the picker range, e.g. 12 + 1 = 13 or 0 - 1 = -1, and is
            // left to NumberPicker to bring into range.
            hourPicker.setValue(hoursNew);
        }
        else if (oldVal == minValue && newVal == maxValue) {
            int hours = hourPicker.getValue();
            int hoursNew = hours - 1;
            if (!is24Hour() && hours == (hourFormatChar == 'K' ? 0 : 12)) {
                isPm = !isPm;
                updateAmPmPicker();
            }
            hourPicker.setValue(hoursNew);
        }
    }

    /**
     * Finds the hour letter of the locale's time pattern for the hour picker
     */
    public final void initTimeFormat() {
        // The first hour letter in the pattern wins. If the pattern has none, hourFormatChar stays
        // '\0' and the default ranges apply.
        String prefix = is24HourFlag? "Hm" : "hm";
        String pattern = DateFormat.getBestDateTimePattern(locale, prefix);
        int length = pattern.length();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
                hourFormatChar = c;
                break;
            }
        }
    }

    /**
     * Sets the separator labels between the pickers according to the locale's time pattern
     */
    public final void initLabels() {
        String prefix = is24HourFlag? "Hm" : "hm";
        String pattern = DateFormat.getBestDateTimePattern(locale, prefix);

        // The separator is the text between the last 'H' (or 'h') and the next 'm'. For example,
        // "HH:mm" gives ":" and "H.mm" gives ".". With no 'H' or 'h', such as a 'K'-only pattern,
        // ':' is used. With no following 'm', the single character after the hour letter is used.
        String result = ":";
        int firstToken = pattern.lastIndexOf('H') == -1 ? pattern.lastIndexOf('h') : pattern.lastIndexOf('H');
        if (firstToken == -1) {
            result = ":";
        } else {
            firstToken++;
            int secondToken = pattern.indexOf('m', firstToken);
            if (secondToken == -1) { // indexOf() returns -1 if character is not found
                result = Character.toString(pattern.charAt(firstToken));
            } else {
                result = pattern.substring(firstToken, secondToken);
            }
        }
        amLabel.setText(result);
        pmLabel.setText(result);
    }

    /**
     * Gets selected hour value from hour picker
     * @return hour value
     */
    public int getHour() {
        int hour = hourPicker.getValue();
        // In 24-hour mode the raw picker value is returned, so a 'k' pattern can yield 24.
        if (is24Hour()) {
            return hour;
        }

        return isPm ? (hour % 12) : (hour % 12 + 12);
    }

    /**
     * Gets selected minute value from minute picker
     * @return minute value
     */
    public int getMinute() {
        return minutePicker.getValue();
    }

    /**
     * Gets selected second value from second picker
     * @return second value
     */
    public int getSecond() { return secondPicker.getValue(); }

    /**
     * Sets selected hour value to hour picker
     * @param hour value to set to hour picker
     */
    public void setHour(int hour) {
        // Returning early leaves the am/pm state untouched when the hour is unchanged.
        if (hour == getHour()) {
            return;
        }

        // In 12-hour mode, 13 to 23 drop by 12 and 0 becomes 12, e.g. 15 becomes 3. A value of 12
        // is kept as is.
        if (!is24Hour()) {
            if (hour >= 12) {
                isPm = false;
                if (hour > 12) {
                    hour = hour - 12;
                }
            } else {
                isPm = true;
                if (hour == 0) {
                    hour = 12;
                }
            }
            updateAmPmPicker();
        }

        hourPicker.setValue(hour);
    }

    /**
     * Sets selected minute value to minute picker
     * @param minute value to set to minute picker
     */
    public void setMinute(int minute) {
        if (minute == getMinute()) {
            return;
        }
        minutePicker.setValue(minute);
    }

    /**
     * Sets selected second value to second picker
     * @param second value to set to second picker
     */
    public void setSecond(int second) {
        if (second == getSecond()) {
            return;
        }
        secondPicker.setValue(second);
    }

    /**
     * NumberPicker.setValue does not call the am/pm listener, so pushing isPm here cannot loop
     * back into a toggle.
     */
    public final void updateAmPmPicker() {
        if (is24Hour()) {
            amPmPicker.setVisibility(View.GONE);
        } else {
            int value = isPm ? 0 : 1;
            amPmPicker.setValue(value);
            amPmPicker.setVisibility(View.VISIBLE);
        }
    }

}
