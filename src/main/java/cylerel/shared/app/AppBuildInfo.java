package cylerel.shared.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * What kind of build is running, read once from the installed package: debuggable (dev/debug
 * build), the version name (a "nightly" or "key" marker in it), and the oldest Android version
 * the build supports.
 */
public class AppBuildInfo {

    public static volatile Context s_context;
    public static volatile boolean s_debuggable;
    public static volatile String s_packageName = "";
    public static volatile String s_versionName = "";
    public static volatile long s_versionCode;
    public static volatile int s_minSdk;
    public static volatile boolean s_initialized;

    public static void init(Context context) {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ApplicationInfo ai = s_context.getApplicationInfo();
        s_packageName = s_context.getPackageName();
        s_debuggable = ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        s_minSdk = ai != null ? ai.minSdkVersion : 0;
        try {
            PackageInfo pi = s_context.getPackageManager().getPackageInfo(s_packageName, 0);
            s_versionName = pi.versionName != null ? pi.versionName : "";
            s_versionCode = pi.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w("aTws", "AppBuildInfo: no package info for " + s_packageName + ": " + e);
        }
        s_initialized = true;
    }

    /** Re-reads the build info from the context given to init(Context). */
    public static void init() {
        if (s_context != null) {
            init(s_context);
        }
    }

    /** Called once logging runs: records what build this is. */
    public static void postInit() {
        Log.i("aTws", "AppBuildInfo: " + describe());
    }

    public static String describe() {
        return String.format(Locale.US, "package=%s version=%s(%d) debug=%s nightly=%s keyApp=%s sdk=%s minSdk=%d",
                s_packageName, s_versionName, s_versionCode, s_debuggable, isNightly(), isKeyAppBuild(), getSdkVersion(), s_minSdk);
    }

    public static boolean isDebugBuild() {
        return s_debuggable;
    }

    public static boolean isDevBuild() {
        return s_debuggable;
    }

    public static boolean isNightly() {
        return s_versionName.toLowerCase(Locale.US).contains("nightly");
    }

    public static boolean isNightlyBuild() {
        return isNightly();
    }

    /** The build of the authentication ("key") app rather than the trading app. */
    public static boolean isKeyAppBuild() {
        return s_versionName.toLowerCase(Locale.US).contains("key");
    }

    /** Verbose diagnostics are written in debug and nightly builds. */
    public static boolean isVerboseLogging() {
        return s_debuggable || isNightly();
    }

    /** The device runs an Android version the build supports. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= s_minSdk;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String versionName() {
        return s_versionName;
    }
}
