/*
 * Animator listener that sets its view to View.GONE when an animation ends, so a row collapsed to
 * height zero also stops taking layout space; its other callbacks do nothing.
 */
package cylerel.activity.navmenu

import android.animation.Animator
import android.view.View

internal class HideViewListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        view.visibility = View.GONE // hide view after animation is complete
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
