package cylerel.shared.activity.orders.oe2

import android.content.Context

/**
 * One choice of the order ticket editor's option lists (an order type, a time in force): its title,
 * the string resource of its description and its icon resource.
 */
interface OrderOption {
    val title: String
    val descriptionResource: Int
    val iconResource: Int

    /** The icon drawn for the option; the option's icon resource unless an option picks one by context. */
    fun getIconResource(context: Context?): Int = iconResource
}
