/*
 * Draws a vertical center line: solid over the top share of the height, then a column of filled
 * dots below. Sizes, colors and the share come from XML attributes. onDraw reuses one Paint and
 * one Path, switching the paint from stroke to fill.
 */
package cylerel.shared.activity.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import cylerel.shared.util.BaseUIUtil
import resources.ColorIds
import resources.StyleableIds

/**
 * [m_ratio] share of the view height drawn as the solid line; the rest is filled with dots.
 */
class SolidAndDottedLineView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {
    var m_dottedDiameter: Float = -1f
    var m_solidWidth: Float = -1f
    var m_solidColor: Int = Color.GREEN
    var m_dottedColor: Int = Color.GREEN
    var m_ratio: Double = -1.0

    val m_paint = Paint()
    val m_path = Path()

    init {
        applyAttributes(context, attrs)
    }

    /**
     * Without attributes, colors stay green and sizes and ratio stay at -1. Missing attributes
     * fall back to theme colors, 1dp width, 3dp diameter and 0.4.
     */
    fun applyAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.let { attributeSet ->
            val ta = context.obtainStyledAttributes(attributeSet, StyleableIds.SolidAndDottedLineView)
            m_dottedColor = ta.getColor(
                StyleableIds.SolidAndDottedLineView_dottedColor,
                BaseUIUtil.getColorFromAttribute(context, ColorIds.default_dotted_color)
            )
            m_solidColor = ta.getColor(
                StyleableIds.SolidAndDottedLineView_solidColor,
                BaseUIUtil.getColorFromAttribute(context, android.R.attr.textColorPrimary)
            )

            m_solidWidth = ta.getDimension(StyleableIds.SolidAndDottedLineView_solidWidth, BaseUIUtil.dpToPx(1).toFloat())
            m_dottedDiameter = ta.getDimension(StyleableIds.SolidAndDottedLineView_dottedDiameter, BaseUIUtil.dpToPx(3).toFloat())
            m_ratio = ta.getFloat(StyleableIds.SolidAndDottedLineView_ratio, 0.4f).toDouble()
            ta.recycle()
        }

        m_paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //this is just to put all calculations in the same base, draw line on the middle of canvas
        val fixedWidth = if (width % 2 == 1) width - 1 else width

        // Example: width 5 becomes 4, so x = 2. Height 100 with ratio 0.4 draws solid from 0 to
        // 40.
        val solidHeight = (height * m_ratio).toFloat()
        // Draw solid line
        m_paint.style = Paint.Style.STROKE
        m_paint.strokeWidth = m_solidWidth
        m_paint.color = m_solidColor
        m_path.moveTo(fixedWidth / 2f, 0f)
        m_path.lineTo(fixedWidth / 2f, solidHeight)
        canvas.drawPath(m_path, m_paint)
        // Clearing the path stops the next onDraw from adding segments to the old one.
        m_path.reset()

        val totalHeightToFill = height - solidHeight
        val radius = m_dottedDiameter / 2
        var fistTopCircleY = solidHeight + radius

        // Each dot uses two diameters, dot plus gap. Example: (60 - 1.5) / 6 = 9.75, truncated to
        // 9 dots.
        val dottedCircles = ((totalHeightToFill - radius) / (m_dottedDiameter * 2)).toInt()

        //try to draw dots
        m_paint.style = Paint.Style.FILL
        m_paint.color = m_dottedColor

        // Centers start one diameter below fistTopCircleY: 44.5, then every 6, up to 92.5.
        repeat(dottedCircles) {
            canvas.drawCircle(
                fixedWidth / 2f,
                fistTopCircleY + m_dottedDiameter,
                m_dottedDiameter / 2,
                m_paint
            )
            fistTopCircleY += 2 * m_dottedDiameter
        }
    }
}
