package cylerel.shared.chart;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Charts already drawn, by chart key, so a screen coming back shows its chart at once. Emptied
 * when the chart studies change (charts are drawn again with them) and when the session ends.
 */
public final class ChartCache {
    private static final int MAX_CHARTS = 16;
    private static final LruCache<String, Bitmap> s_charts = new LruCache<>(MAX_CHARTS);

    private ChartCache() {
    }

    public static Bitmap get(String key) {
        return key == null ? null : s_charts.get(key);
    }

    public static void put(String key, Bitmap chart) {
        if (key != null && chart != null) {
            s_charts.put(key, chart);
        }
    }

    /** Forgets every drawn chart. */
    public static void clear() {
        s_charts.evictAll();
    }

    /** End of session: forgets every drawn chart. */
    public static void reset() {
        clear();
    }
}
