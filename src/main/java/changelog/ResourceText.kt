package changelog

import androidx.annotation.StringRes
import strings.ResourceStrings

/**
 * A title given by its string resource, resolved when shown.
 */
class ResourceText(@StringRes val resId: Int) {
    fun getText(): String = ResourceStrings.getString(resId)
}
