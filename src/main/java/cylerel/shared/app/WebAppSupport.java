package cylerel.shared.app;

import android.content.Context;
import android.content.pm.PackageManager;

import strings.ResourceStrings;

/** Whether web apps can run here: the device has a WebView. */
public final class WebAppSupport {
    private WebAppSupport() {
    }

    public static boolean isSupported() {
        Context context = ResourceStrings.context();
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
