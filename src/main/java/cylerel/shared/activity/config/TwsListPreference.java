package cylerel.shared.activity.config;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.ListPreference;

/** A settings row picking one value from a list; without a summary of its own it shows the chosen entry. */
public class TwsListPreference extends ListPreference {
    public TwsListPreference(Context context) {
        super(context);
        setIconSpaceReserved(false);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        return TextUtils.isEmpty(summary) ? getEntry() : summary;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        notifyChanged();
    }
}
