package cylerel.shared.activity.config;

import android.content.Context;

import androidx.preference.Preference;

/** A plain settings row (opens something when tapped). */
public class TwsPreference extends Preference {
    public TwsPreference(Context context) {
        super(context);
        setIconSpaceReserved(false);
    }
}
