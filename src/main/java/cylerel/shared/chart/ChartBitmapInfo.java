package cylerel.shared.chart;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import cylerel.app.R;

/**
 * How a chart bitmap looks: label colours, whether labels are drawn without a box, and whether the
 * bitmap keeps an alpha channel (a chart laid over other views) or is opaque.
 */
public class ChartBitmapInfo {
    private static final int DEFAULT_LABEL_TEXT = Color.WHITE;
    private static final int DEFAULT_LABEL_BACKGROUND = 0x99333333;

    /** Opaque chart with boxed labels. */
    public static final ChartBitmapInfo DEFAULT = new ChartBitmapInfo(DEFAULT_LABEL_TEXT, DEFAULT_LABEL_BACKGROUND, false, false);
    /** The small chart of an expanded watchlist row: laid over the row, labels without a box. */
    public static final ChartBitmapInfo EXPANDED_ROW = new ChartBitmapInfo(DEFAULT_LABEL_TEXT, DEFAULT_LABEL_BACKGROUND, true, true);

    private final int m_labelTextColor;
    private final int m_labelBackgroundColor;
    private final boolean m_transparentLabels;
    private final boolean m_alphaBitmap;

    public ChartBitmapInfo(int labelTextColor, int labelBackgroundColor, boolean transparentLabels, boolean alphaBitmap) {
        m_labelTextColor = labelTextColor;
        m_labelBackgroundColor = labelBackgroundColor;
        m_transparentLabels = transparentLabels;
        m_alphaBitmap = alphaBitmap;
    }

    /** The look of a full chart in the given context's theme. */
    public static ChartBitmapInfo create(Context context) {
        if (context == null) {
            return DEFAULT;
        }
        return new ChartBitmapInfo(ContextCompat.getColor(context, R.color.chart_label_text),
                ContextCompat.getColor(context, R.color.chart_label_background), false, false);
    }

    public int getLabelTextColor() {
        return m_labelTextColor;
    }

    public int getLabelBackgroundColor() {
        return m_labelBackgroundColor;
    }

    public boolean hasTransparentLabels() {
        return m_transparentLabels;
    }

    public boolean useAlphaBitmap() {
        return m_alphaBitmap;
    }
}
