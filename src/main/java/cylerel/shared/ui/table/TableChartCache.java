package cylerel.shared.ui.table;

import android.content.res.Resources;

/**
 * The scale table row charts are painted at: the display density, read once.
 */
public final class TableChartCache {
    private static float s_scale;

    private TableChartCache() {
    }

    public static float instance() {
        if (s_scale <= 0f) {
            s_scale = Resources.getSystem().getDisplayMetrics().density;
        }
        return s_scale;
    }
}
