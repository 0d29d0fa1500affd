package changelog

import androidx.annotation.StringRes

/**
 * A titled section; a group without items adds no rows to the adapter.
 */
data class ChangelogGroup(
    @StringRes val title: Int,
    val items: List<ChangelogItem>
) {
    // One header row plus the items; empty groups take no rows
    val rowCount: Int
        get() = if (items.isNotEmpty()) {
            items.size + 1
        } else {
            0
        }
}
