package changelog

import androidx.annotation.StringRes

/**
 * A changelog row about one setting or screen: its old and/or new title, what happened to it
 * (new, moved, renamed, removed), a description and an optional link.
 */
class SettingsChangelogItem(
    val isNew: Boolean = false,
    val isMoved: Boolean = false,
    val isRenamed: Boolean = false,
    val isRemoved: Boolean = false,
    private val oldStr: ResourceText? = null,
    private val newStr: ResourceText? = null,
    @StringRes val description: Int? = null,
    private val action: ActionLink? = null
) : ChangelogItem {
    fun getOldStr(): ResourceText? = oldStr

    fun getNewStr(): ResourceText? = newStr

    fun getAction(): ActionLink? = action
}
