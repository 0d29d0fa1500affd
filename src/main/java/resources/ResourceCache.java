package resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * The app's resources as the platform holds them while it runs: created when the platform starts
 * (init), filled from the application (load), dropped at shutdown (release), so code off the UI
 * thread reads resources and display metrics without a context.
 */
public final class ResourceCache {

    private static volatile Resources s_resources;
    private static volatile DisplayMetrics s_metrics;

    private ResourceCache() {
    }

    public static void init() {
        s_resources = null;
        s_metrics = null;
    }

    public static void load() {
        Context cx = BaseTwsPlatform.application();
        if (cx != null) {
            s_resources = cx.getResources();
            s_metrics = s_resources.getDisplayMetrics();
        }
    }

    public static void release() {
        init();
    }

    public static Resources resources() {
        return s_resources;
    }

    public static DisplayMetrics metrics() {
        return s_metrics;
    }
}
