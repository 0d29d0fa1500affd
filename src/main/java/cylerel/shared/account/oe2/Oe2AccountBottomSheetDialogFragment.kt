package cylerel.shared.account.oe2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.FragmentManager
import account.AllocationDataHolder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import control.Control
import cylerel.activity.navmenu.NavigationMenuItems

/**
 * The account sheet of the navigation menu: the session's accounts; a tap changes the app's
 * account (the navigation menus rebuild to show it) and closes the sheet.
 */
class Oe2AccountBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val accounts = AllocationDataHolder.accounts() ?: emptyList()
        val list = ListView(inflater.context)
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, accounts.map { it.getDisplayName() })
        list.setOnItemClickListener { _, _, position, _ ->
            Control.instance().changeAccount(accounts[position], false)
            // the menus show the selected account: their items are rebuilt
            NavigationMenuItems.Provider.refresh(activity, true)
            dismissAllowingStateLoss()
        }
        return list
    }

    companion object {
        private const val TAG = "cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment"

        @JvmStatic
        fun show(manager: FragmentManager) {
            if (manager.findFragmentByTag(TAG) == null) {
                Oe2AccountBottomSheetDialogFragment().show(manager, TAG)
            }
        }
    }
}
