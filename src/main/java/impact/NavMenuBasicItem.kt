package impact

import cylerel.activity.navmenu.NavMenuItem
import cylerel.activity.navmenu.NavMenuItemData

/** A plain row of the Impact navigation menu (BASIC_IMPACT / TWO_FACTOR_IMPACT): icon, title, detail. */
class NavMenuBasicItem @JvmOverloads constructor(
    private val data: NavMenuItemData,
    type: Type = Type.BASIC_IMPACT
) : NavMenuItem(type) {
    fun data(): NavMenuItemData = data
}
