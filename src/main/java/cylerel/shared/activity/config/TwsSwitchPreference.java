package cylerel.shared.activity.config;

import android.content.Context;

import androidx.preference.SwitchPreferenceCompat;

/** A settings row with an on/off switch, stored under its key. */
public class TwsSwitchPreference extends SwitchPreferenceCompat {
    public TwsSwitchPreference(Context context) {
        super(context);
        setIconSpaceReserved(false);
    }
}
