package cylerel.activity.navmenu

import android.content.res.ColorStateList
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * The two-factor row of the menu: an icon, a text with a link (url) and one or two buttons
 * (secondaryRes 0: a single button, labelled primaryText, doing the primary action).
 */
class NavMenuTwoFactorItem(
    private val holder: MenuItemTwoFactorHolder,
    @DrawableRes private val iconRes: Int,
    private val tint: ColorStateList?,
    private val content: CharSequence,
    private val url: String?,
    private val primaryText: String?,
    @StringRes private val secondaryRes: Int
) : NavMenuItem(Type.TWO_FACTOR_TWS) {

    fun holder(): MenuItemTwoFactorHolder = holder
    fun iconRes(): Int = iconRes
    fun tint(): ColorStateList? = tint
    fun content(): CharSequence = content
    fun url(): String? = url
    fun primaryText(): String? = primaryText
    fun secondaryRes(): Int = secondaryRes
}
