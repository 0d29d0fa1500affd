package accounts;

import android.content.Context;
import android.content.SharedPreferences;

import strings.ResourceStrings;

/**
 * The settings kept for one account (or application) id, in their own preferences file
 * ("account_<id>"): string values by key; configured once anything is stored; reset clears them.
 */
public class AccountId implements IBKeyApi.IPlatformAccessor {
    private final String id;

    public AccountId(String id) {
        this.id = id == null ? "" : id;
    }

    /** The platform's own store (the application's package as id). */
    public AccountId(Context context) {
        this(context.getPackageName());
    }

    /** IB Key has registered this device for push (its GCM registration id is kept here). */
    public boolean isIbKeyConfigured() {
        return getString("GcmRegistrationId") != null;
    }

    /** IB Key is being set up for this store by another activation right now (the key SDK knows). */
    public boolean isConfiguredConcurrently() {
        return api.ApiHolder.getApi().isConfiguring(this);
    }

    public String getId() {
        return id;
    }

    private SharedPreferences prefs() {
        Context context = ResourceStrings.context();
        if (context == null) {
            throw new IllegalStateException("no application context for account settings");
        }
        return context.getSharedPreferences("account_" + id, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs().getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public boolean isConfigured() {
        return !prefs().getAll().isEmpty();
    }

    public void reset() {
        prefs().edit().clear().apply();
    }
}
