/*
 * Fills in the divider colour and the maintenance icon used by the base maintenance bottom sheet.
 * newInstance returns the sheet typed as the generic bottom-sheet fragment.
 */
package cylerel.shared.activity.login

import android.content.Context
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil
import resources.ColorIds
import resources.ColorIds2

class MaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    override fun dividerBackgroundColor(context: Context): Int = BaseUIUtil.getColor(context, ColorIds.divider_background)
    override fun maintenanceIconResourceId(): Int = ColorIds2.maintenance_icon

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = MaintenanceBottomSheetFragment()
    }
}
