package utils;

import android.content.Context;
import android.content.SharedPreferences;

import strings.ResourceStrings;

/** Developer switches (set on the debug screens), kept in the app's preferences. */
public final class DevSettings {

    private static final DevSettings INSTANCE = new DevSettings();
    private static final String PREFS_NAME = "cylerel.app.dev_settings";

    private DevSettings() {
    }

    public static DevSettings getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        Context context = ResourceStrings.context();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the client name sent at login is replaced by the configured override. */
    public boolean isClientNameOverrideEnabled() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean("CLIENT_NAME_OVERRIDE", false);
    }
}
