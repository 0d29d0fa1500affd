package changelog

import androidx.annotation.StringRes

/**
 * A changelog row that is only text; its string may hold the ${mobileTws} placeholder.
 */
class DescriptionChangelogItem(@StringRes val description: Int) : ChangelogItem
