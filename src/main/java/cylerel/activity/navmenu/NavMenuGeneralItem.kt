package cylerel.activity.navmenu

/**
 * A menu row showing one entry (data): a page, an action or a section title. An expanded row
 * (EXPANDED*) shows its expandedItems in a grid; the top actions row shows its actionItems.
 */
open class NavMenuGeneralItem @JvmOverloads constructor(
    type: Type,
    private val data: NavMenuItemData?,
    children: List<NavMenuItem>? = null,
    private val expandedItems: MutableList<NavMenuItemData> = ArrayList(),
    private val actionItems: List<NavMenuItemData> = emptyList()
) : NavMenuItem(type, children) {

    fun data(): NavMenuItemData? = data

    fun expandedItems(): MutableList<NavMenuItemData> = expandedItems

    fun actionItems(): List<NavMenuItemData> = actionItems
}
