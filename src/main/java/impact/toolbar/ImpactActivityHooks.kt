/*
 * Customizes activity behaviour for the impact screens. The intro check gives the
 * complete-application sheet priority over feature intros, the navigation menu is an
 * ImpactNavigationMenu, and companion helpers place chooser panels in the toolbar.
 */
package impact.toolbar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import cylerel.activity.base.ActivityHooks
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.ToolbarAccessor
import cylerel.activity.navmenu.NavigationMenu
import cylerel.app.R
import cylerel.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog

import navigation.ImpactNavigationMenu

import utils.QuotePageList

import strings.ResourceStrings

open class ImpactActivityHooks(activityInterface: ActivityHooks.ActivityInterface) : ActivityHooks(activityInterface) {
    override fun checkIntro(activity: Activity) {
        // While the application sheet is due, feature intros are skipped even when the activity is
        // not a FragmentActivity and so cannot show the sheet.
        if (ImpactCompleteApplicationBottomSheetDialog.shouldShow()) {
            if (activity is FragmentActivity) {
                // show required/incomplete dialog if needed
                ImpactCompleteApplicationBottomSheetDialog.show(activity.supportFragmentManager, R.string.IMPACT_COMPLETEAPP_HEADLINE_1)
            }
            return
        }
        if (activity is QuotePageList.FeatureIntroHost) {
            activity.checkFeatureIntro()
        }
    }

    override fun createNavigationMenu(view: View?, activity: BaseActivity): NavigationMenu {
        return ImpactNavigationMenu(view, activity)
    }

    companion object ImpactToolbarPanels {
        fun showAccountChooser(accessor: ToolbarAccessor?) {
            // A null accessor makes this a no-op.
            accessor?.let {
                addToolbarPanel(it, "acc_chooser", R.layout.impact_account_chooser_panel, ResourceStrings.getDimension(R.dimen.impact_account_chooser_width), 0, 0)
            }
        }

        fun showExchangeChooser(accessor: ToolbarAccessor?) {
            accessor?.let {
                // Same width as the account chooser, with a top margin taken from the impact_s
                // dimension.
                addToolbarPanel(it, "exchange_chooser", R.layout.impact_exchange_chooser_panel, ResourceStrings.getDimension(R.dimen.impact_account_chooser_width), 0, ResourceStrings.getDimension(R.dimen.impact_s))
            }
        }

        // Adds the panel only if the toolbar doesn't contain a view with this tag yet
        fun addToolbarPanel(accessor: ToolbarAccessor, tag: String, layoutRes: Int, width: Int, startMarginDp: Int, topMarginDp: Int) {
            if (accessor.findViewInToolbar(tag).isEmpty()) {
                // Other custom tool views are cleared first, so the new panel replaces them. The
                // tag passed on is the key that the lookup above finds, which blocks a second copy
                // of the same panel.
                accessor.clearToolbarToolViews()
                accessor.addToolbarCustomToolView(layoutRes, width, ViewGroup.LayoutParams.WRAP_CONTENT, startMarginDp, topMarginDp, Gravity.END, tag)
                accessor.refreshToolbar()
            }
        }
    }
}
