package cylerel.activity.config;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens. The values live in the app's default shared preferences
 * (the same store PersistentConfig reads); a screen names its preferences XML with
 * preferencesResId() or adds them itself in onCreatePreferences.
 */
public abstract class SharedPreferenceFragmentCompat extends PreferenceFragmentCompat {

    /** The preferences XML of the screen; 0 when the screen builds its preferences itself. */
    public int preferencesResId() {
        return 0;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int resId = preferencesResId();
        if (resId != 0) {
            setPreferencesFromResource(resId, rootKey);
        }
    }
}
