/*
 * Holds a chart price label: primary text, secondary text and bounds in chart coordinates, read by
 * ChartOverlayView. The fields are final, but the Rect is stored as passed and stays mutable.
 */
package app.pdf;

import android.graphics.Rect;

public class PriceLabel
{
    public final String primaryText;
    public final String secondaryText;
    public final Rect bounds;

    public PriceLabel(String primaryText, String secondaryText, Rect bounds)
    {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.bounds = bounds;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getPrimaryText() {
        return primaryText;
    }
}
