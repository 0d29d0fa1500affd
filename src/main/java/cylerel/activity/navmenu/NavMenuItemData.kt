package cylerel.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import cylerel.activity.base.ActivityCollapser
import cylerel.activity.base.BaseSingleFragmentActivity
import links.LinksDescriptor
import ssoserver.AuthHeader

/**
 * One entry of the navigation menu: what it shows (title, icon, badge) and where it leads (its
 * navigationTarget(): a root page class, an intent, a runnable, an account action, a link or an SSO
 * page). key names it in the provider's map (NavigationMenuItems.provider.loadItems). position is
 * set only for a links helper's dynamic links (their index in the helper).
 */
class NavMenuItemData @JvmOverloads constructor(
    private val title: String?,
    private val intent: Intent?,
    @DrawableRes private val iconRes: Int?,
    private val key: String? = null,
    private val targetClass: Class<*>? = null,
    private val subtitle: String? = null,
    private val detail: String? = null,
    private val description: String? = null,
    @DrawableRes private val activeIconRes: Int? = null,
    private val badge: Badge? = null,
    private val position: Int? = null,
    private val runnable: Runnable? = null,
    private val accountAction: String? = null,
    private val linksDescriptor: LinksDescriptor? = null,
    private val authHeader: AuthHeader? = null
) {

    /** A badge on the entry (a count or a dot). */
    interface Badge {
        fun text(): String?
        fun drawable(): Drawable?
    }

    /** A badge that is told when its entry is tapped (e.g. to mark it seen). */
    interface Clickable {
        fun onClick()
    }

    fun title(): String? = title
    fun intent(): Intent? = intent
    fun iconRes(): Int? = iconRes
    fun activeIconRes(): Int? = activeIconRes
    fun key(): String? = key
    fun subtitle(): String? = subtitle
    fun detail(): String? = detail
    fun description(): String? = description
    fun badge(): Badge? = badge
    fun position(): Int? = position
    fun targetClass(): Class<*>? = targetClass

    /** Where a tap on the entry leads (NavMenuHandler.openDestination). */
    fun navigationTarget(): NavigationTarget =
        NavigationTarget(runnable, accountAction, linksDescriptor, targetClass, authHeader, intent)

    /**
     * True when the activity shows this entry's screen: its root page (the fragment the single
     * fragment screen holds) or the activity its intent names.
     */
    fun isSelected(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        if (targetClass != null) {
            val fragment = (activity as? BaseSingleFragmentActivity<*>)?.fragment()
            return fragment != null && targetClass == fragment.javaClass
        }
        val component = intent?.component ?: return false
        return ActivityCollapser.isActivityClassNamed(activity, component.className)
    }

    /**
     * Entries without an icon resource (dynamic links) get the generic help icon, handed to the
     * observer.
     */
    fun loadIcon(context: Context, observer: Observer<Drawable>) {
        ContextCompat.getDrawable(context, cylerel.app.R.drawable.ic_impact_help)?.let { observer.onChanged(it) }
    }

    override fun toString(): String = "NavMenuItemData[$key: $title]"
}
