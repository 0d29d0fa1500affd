package cylerel.shared.activity.config;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;

/** A settings row with a text value; without a summary of its own it shows the text. */
public class TwsEditTextPreference extends EditTextPreference {
    public TwsEditTextPreference(Context context) {
        super(context);
        setIconSpaceReserved(false);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        return TextUtils.isEmpty(summary) ? getText() : summary;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        notifyChanged();
    }
}
