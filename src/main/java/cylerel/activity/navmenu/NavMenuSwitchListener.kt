package cylerel.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import control.ControlFlags
import cylerel.activity.base.BaseActivity
import cylerel.activity.changelog.ChangelogActivity
import cylerel.shared.persistent.PersistentConfig
import screen.ActivityUtils

/**
 * Refreshes the menu item once the animation ends; optionally reverts to the legacy nav or opens the changelog.
 */
internal class NavMenuSwitchListener(private val adapter: NavMenuItemsAdapter, private val item: NavMenuItem, private val revertLegacy: Boolean, private val showChangelog: Boolean) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {

        // Helper state is refreshed before the row is rebound, so the redraw reflects the new
        // state.
        adapter.actionsHelper.refresh()
        adapter.notifyItemChanged(adapter.indexOfNode(item))
        // the menus' rows are rebuilt: a dismissed banner is no longer among them
        NavigationMenuItems.Provider.refresh(adapter.activity, true)

        if (revertLegacy) {
            ActivityUtils.markLegacyNavRevert(true)
            // Feedback is tracked at most once, guarded by the persisted flag, and only when the
            // activity is a BaseActivity.
            if (ControlFlags.isLegacyNavSupported() &&
                !PersistentConfig.instance.isLegacyMenuFeedbackShown &&
                adapter.activity is BaseActivity) {
                adapter.activity.getOrCreateFeedbackLogic().track("RevertLegacyNav")
                PersistentConfig.instance.isLegacyMenuFeedbackShown = true
            }
            adapter.activity.recreate()
        }

        // This is independent of revertLegacy, so one animation end can do both.
        if (showChangelog) {
            adapter.actionsHelper.showChangelogMenu()
            adapter.activity.startActivity(Intent(adapter.activity, ChangelogActivity::class.java))
        }
    }
}
