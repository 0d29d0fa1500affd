/*
 * Clips the children's drawing to a rounded rectangle the size of the view. The clip path is
 * rebuilt whenever the radii or the size change, and dispatchDraw applies it only around the
 * children's drawing.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout whose content is clipped to rounded corners (top-left, top-right, bottom-right,
 * bottom-left radii in pixels).
 */
public class RoundFrameLayout extends FrameLayout {
    private final Path m_clip = new Path();
    /**
     * Holds an x and a y radius per corner, clockwise from top-left, which is the order
     * addRoundRect reads.
     */
    private final float[] m_radii = new float[8];

    public RoundFrameLayout(Context context) {
        super(context);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        m_radii[0] = m_radii[1] = topLeft;
        m_radii[2] = m_radii[3] = topRight;
        m_radii[4] = m_radii[5] = bottomRight;
        m_radii[6] = m_radii[7] = bottomLeft;
        // Before layout the size is 0 by 0, which gives an empty path. onSizeChanged rebuilds it
        // with the real size.
        updateClip(getWidth(), getHeight());
        invalidate();
    }

    private void updateClip(int w, int h) {
        m_clip.reset();
        m_clip.addRoundRect(new RectF(0, 0, w, h), m_radii, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClip(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is saved and restored so it does not reach anything drawn after the children.
        int save = canvas.save();
        canvas.clipPath(m_clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
