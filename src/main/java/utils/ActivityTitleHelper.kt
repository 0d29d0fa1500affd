package utils

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * Gives a screen's root view the screen title as its accessibility pane title (so the title is
 * announced when the screen or sheet appears), and shows a title as a short message.
 */
class ActivityTitleHelper @JvmOverloads constructor(private val title: CharSequence? = null) {

    fun attach(owner: Any?, view: View?) = applyTo(owner, view)

    fun apply(owner: Any?, view: View?) = applyTo(owner, view)

    fun setup(owner: Any?, view: View?) = applyTo(owner, view)

    fun showMessage(owner: Any?, view: View?) = show(owner, view)

    /** Sets the pane title of the view: this helper's title, else the owner's screen title. */
    fun applyTo(owner: Any?, view: View?) {
        if (view == null) return
        val text = title ?: titleOf(owner) ?: return
        ViewCompat.setAccessibilityPaneTitle(view, text)
    }

    /**
     * Shows this helper's title as a short message over the view, the callback told when it goes;
     * false when there is no message (no title given) or no view.
     */
    fun showMessage(owner: Any?, view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>?): Boolean {
        val text = title ?: return false
        if (view == null) return false
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT)
        if (callback != null) snackbar.addCallback(callback)
        snackbar.show()
        return true
    }

    /** Shows this helper's title as a short message over the view. */
    fun show(owner: Any?, view: View?) {
        if (view == null) return
        val text = title ?: titleOf(owner) ?: return
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun forTitle(title: CharSequence?): ActivityTitleHelper = ActivityTitleHelper(title)

        private fun titleOf(owner: Any?): CharSequence? = when (owner) {
            is Activity -> owner.title
            is Fragment -> owner.activity?.title
            else -> null
        }
    }
}
