/*
 * Draws one string on a canvas at a point, shifting it within a given width and upward by its text
 * size according to the gravity bits.
 */
package cylerel.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AlignedTextDrawer {
    public static void drawAlignedText(Canvas canvas, Paint paint, String text, int gravity, float x, float y, int totalWidth) {
        // the low three bits select the horizontal alignment, the next three the vertical one
        int hgravity = gravity & 7;
        // Value 5 moves the text to the right end of totalWidth and 6 centers it: with totalWidth
        // 100 and text 40 wide, x grows by 60 or 30.
        if (hgravity == 5) {
            x = x + totalWidth - paint.measureText(text);
        } else if (hgravity == 6) {
            x = x + (totalWidth - paint.measureText(text)) / 2;
        }
        int vgravity = gravity & 0x38;
        // Value 40 raises the baseline by a full text size and 32 by half of it.
        if (vgravity == 40) {
            y = y - paint.getTextSize();
        } else if (vgravity == 32) {
            y = y - paint.getTextSize() / 2;
        }
        paint.setAntiAlias(true);
        canvas.drawText(text, x, y, paint);
        paint.setAntiAlias(true);
    }
}
