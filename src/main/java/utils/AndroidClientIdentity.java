/*
 * Reports device, build, locale and install facts for the client identity, mostly read from the
 * platform's Build constants and the app context on each call. Only the signed-in account and the
 * session id are held in memory, and reset changes both. The install id lives in the app's private
 * preferences, so it outlives restarts and resets.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import cylerel.shared.util.BaseUIUtil;

/**
 * The ClientIdentity of this device and app install: device facts from the platform, an install id
 * (kept in the app's preferences) as the secondary id, the signed-in account set by the login.
 * Installed with ClientIdentity.setInstance(new AndroidClientIdentity(context)) at app start.
 */
public class AndroidClientIdentity extends ClientIdentity {

    private static final String PREFS_NAME = "cylerel.app.client_identity";

    private final Context m_context;
    private final ClientConfig m_config = new ClientConfig();
    /**
     * Volatile because the login and readers may use it on different threads without a lock; each
     * read sees the latest write.
     */
    private volatile String m_accountNumber;
    /**
     * A random UUID, dashes kept, made once per object and replaced only by reset.
     */
    private volatile String m_sessionId = UUID.randomUUID().toString();

    public AndroidClientIdentity(Context context) {
        // Keeping the application context avoids holding a short-lived activity or service
        // context; the given context is the fallback when it is null.
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The signed-in account (null when none). */
    public void setAccountNumber(String accountNumber) {
        m_accountNumber = accountNumber;
    }

    @Override
    public String getHostName() {
        return Build.HOST;
    }

    @Override
    public String getUserName() {
        return Build.USER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getAccountNumber() {
        return m_accountNumber;
    }

    /** A random id made once per install. */
    @Override
    public String getSecondaryId() {
        // The first call finds no stored id, makes one and saves it; every later call reads the
        // saved value back.
        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            // A UUID without its four dashes gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk in the background; the in-memory preferences hold the value at
            // once, so the next read finds it.
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getVersion() {
        try {
            // Flags 0 asks for the basic package info only; versionName may itself be null.
            PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getBuildId() {
        return Build.ID;
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public boolean isTablet() {
        return BaseUIUtil.isTablet(m_context);
    }

    @Override
    public String getSessionId() {
        return m_sessionId;
    }

    @Override
    public boolean isDebugBuild() {
        // Tests the debuggable bit of the installed app's flags.
        return (m_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean isEmulator() {
        // && binds tighter than ||, so the fingerprint is tested only when non-null; either
        // hardware name alone makes the result true.
        return Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("robolectric")) || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    @Override
    public boolean hasPermission(String permission) {
        return BaseUIUtil.checkPermission(permission, m_context);
    }

    /** A new session id; the account is forgotten. */
    @Override
    public void reset() {
        m_accountNumber = null;
        // The install id is left as it is; only the account and session change.
        m_sessionId = UUID.randomUUID().toString();
    }

    @Override
    public ClientConfig getConfig() {
        return m_config;
    }

    /** The device's Android id (per app signing key and user). */
    @Override
    public String getToken() {
        return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getSerial() {
        // Always the platform's marker for an unknown value.
        return Build.UNKNOWN;
    }

    @Override
    public String getDeviceName() {
        // A manufacturer "Acme" with model "X1" gives "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getRegion() {
        // The country code of the default locale, empty text when the locale has none.
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
