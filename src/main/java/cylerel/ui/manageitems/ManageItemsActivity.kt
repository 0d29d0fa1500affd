package cylerel.ui.manageitems

import android.app.Activity
import android.content.Intent
import stubs.MissingScreenActivity

/**
 * The screen that edits which items of a list are shown and in what order (e.g. the tabs of the
 * orders and trades screen, key "ORDERS_TRADES_PAGES"). Its own code is not part of this project
 * (see MissingScreenActivity): it is started with the list's key and shows its name.
 */
class ManageItemsActivity : MissingScreenActivity() {

    /** The key of the list being edited. */
    fun itemsKey(): String? = intent.getStringExtra(EXTRA_ITEMS_KEY)

    companion object {
        const val EXTRA_ITEMS_KEY = "cylerel.manageitems.items_key"
        const val EXTRA_OPEN_IN_ROOT = "cylerel.manageitems.open_in_root"

        /** Opens the editor of the list itemsKey; nothing happens without an activity. */
        @JvmStatic
        fun start(activity: Activity?, itemsKey: String, openInRoot: Boolean) {
            activity ?: return
            activity.startActivity(Intent(activity, ManageItemsActivity::class.java)
                .putExtra(EXTRA_ITEMS_KEY, itemsKey)
                .putExtra(EXTRA_OPEN_IN_ROOT, openInRoot))
        }
    }
}
