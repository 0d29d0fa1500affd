/*
 * Draws a filled triangle that fills the drawable's bounds and points NORTH, SOUTH, EAST or WEST.
 * The base lies along one edge and the apex sits at the middle of the opposite edge. The path is
 * rebuilt on every draw from the current bounds and direction, so new bounds apply on the next
 * draw.
 */
package cylerel.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle pointing one way (e.g. the expand arrow of a portfolio row).
 */
public class TriangleDrawable extends Drawable {

    /**
     * Names the side the apex points to.
     */
    public enum Direction { NORTH, SOUTH, EAST, WEST }

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    private Direction m_direction;

    public TriangleDrawable(int color, Direction direction) {
        m_paint.setColor(color);
        // A null direction becomes SOUTH, so draw always has a direction to switch on.
        m_direction = direction != null ? direction : Direction.SOUTH;
    }

    public TriangleDrawable() {
        // Gives a grey triangle pointing down.
        this(0xFF808080, Direction.SOUTH);
    }

    public void setColor(int color) {
        m_paint.setColor(color);
    }

    public void setDirection(Direction direction) {
        m_direction = direction != null ? direction : Direction.SOUTH;
    }

    public Direction getDirection() {
        return m_direction;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The path is reused to avoid allocating on each draw, so it must be reset before the new
        // outline is added.
        m_path.reset();
        switch (m_direction) {
            case NORTH:
                m_path.moveTo(b.left, b.bottom);
                m_path.lineTo(b.right, b.bottom);
                m_path.lineTo(b.exactCenterX(), b.top);
                break;
            case EAST:
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.left, b.bottom);
                m_path.lineTo(b.right, b.exactCenterY());
                break;
            case WEST:
                m_path.moveTo(b.right, b.top);
                m_path.lineTo(b.right, b.bottom);
                m_path.lineTo(b.left, b.exactCenterY());
                break;
            case SOUTH:
            default:
                // For bounds 0,0,20,10 this gives corners (0,0), (20,0) and (10,10): a downward
                // arrow.
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.right, b.top);
                m_path.lineTo(b.exactCenterX(), b.bottom);
                break;
        }
        m_path.close();
        canvas.drawPath(m_path, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only the triangle is painted and the rest of the bounds stay transparent, so the result
        // is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
