/*
 * Moves and resizes a title TextView inside a CoordinatorLayout as the app bar scrolls. On each
 * app bar change it turns the bar's offset into a fraction of its total scroll range. From that
 * fraction it interpolates the title's margins, between the tvTitleSource view's position and a
 * spot beside the toolbar, and its text size, between the expanded and collapsed dimens. An
 * unchanged offset is skipped through m_lastOffset.
 */
package cylerel.activity.changelog

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

import cylerel.app.R
import cylerel.shared.ui.TwsToolbar
import cylerel.shared.util.BaseUIUtil

import strings.ResourceStrings

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ChangelogTitleBehaviour(val context: Context, attr: AttributeSet?) : CoordinatorLayout.Behavior<TextView>(context, attr) {
    private var m_currentOffsetAbs = 0f
    private var m_maxOffset: Int = -1
    private var m_lastOffset: Float? = null
    /**
     * Text sizes and line limits are read once, when the behaviour is constructed.
     */
    private var m_collapsedTitleTextSizePx: Int = ResourceStrings.getDimensionPixelSize(R.dimen.changelog_title_collapsed_text_size)
    private var m_expandedTitleTextSizePx: Int = ResourceStrings.getDimensionPixelSize(R.dimen.changelog_title_expanded_text_size)
    private var m_collapsedMaxLines: Int = ResourceStrings.getInteger(R.integer.changelog_title_collapsed_max_lines)
    private var m_expandedMaxLines: Int = ResourceStrings.getInteger(R.integer.changelog_title_expanded_max_lines)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: TextView, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: TextView,
        dependency: View
    ): Boolean {
        if (dependency is AppBarLayout) {
            m_currentOffsetAbs = abs(dependency.getY())
            m_maxOffset = dependency.getTotalScrollRange()
        }

        // Returning false tells the CoordinatorLayout that the child was not changed this pass.
        if (m_lastOffset != null && m_lastOffset == m_currentOffsetAbs) {
            return false
        }
        m_lastOffset = m_currentOffsetAbs

        val twsToolbar = parent.findViewById<TwsToolbar>(R.id.twsToolbar0)
        val supTitle = parent.findViewById<TextView>(R.id.tvTitleSource)

        // This is 0 when fully expanded and 1 when fully scrolled; for example, an offset of 150
        // in a 300 range gives 0.5.
        val currentDispersion = m_currentOffsetAbs / m_maxOffset

        // TopMargin
        val offsetTop: Float = ((supTitle.layoutParams) as ViewGroup.MarginLayoutParams).topMargin * max(1 - currentDispersion, 0f)

        // MarginStart
        val offsetStart: Float = ((supTitle.layoutParams) as ViewGroup.MarginLayoutParams).marginStart +
                (twsToolbar.maxStartOffset() * min(currentDispersion, 1f))

        // MarginEnd
        val offsetEnd: Float = (BaseUIUtil.dp(10) + ((parent.width - supTitle.width - BaseUIUtil.dp(10)) * (max(1 - currentDispersion, 0f))))

        // MarginBottom
        val offsetBottom: Float = parent.height -
                ((supTitle.layoutParams) as ViewGroup.MarginLayoutParams).topMargin -
                (supTitle.height * max(1 - currentDispersion, 0f))

        (child.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The top margin shrinks linearly from the source view's top margin to 0, and the max
            // keeps it from going negative.
            topMargin = offsetTop.toInt()
            // The start margin grows from the source view's margin by the toolbar's
            // maxStartOffset, so at 0.5 it adds half of that offset.
            marginStart = offsetStart.toInt()
            // The end margin runs from parent width minus source width at expansion down to dp(10)
            // at full collapse. For example, with a 1000 px parent, a 400 px source and dp(10) =
            // 30, it is 600 at 0 and 315 at 0.5.
            marginEnd = offsetEnd.toInt()
            bottomMargin = offsetBottom.toInt()
        }.also { child.layoutParams = it }

        if (m_currentOffsetAbs == m_maxOffset.toFloat()) {
            // This limit is used only when the offset exactly equals the scroll range; any partial
            // scroll uses the expanded limit.
            child.maxLines = m_collapsedMaxLines
        } else {
            child.maxLines = m_expandedMaxLines
        }

        // For example, an expanded size of 60 px, a collapsed size of 40 px and a fraction of 0.25
        // give 40 + 20 × 0.75 = 55 px.
        val sizeOffset = (m_expandedTitleTextSizePx - m_collapsedTitleTextSizePx) * max(1 - currentDispersion, 0f)
        val textSize = m_collapsedTitleTextSizePx + sizeOffset

        // The pixel unit is used because both sizes came from getDimensionPixelSize.
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        return true
    }
}
