package cylerel.shared.activity.config

/**
 * Search over the settings: an item matches when one of its search terms contains the pattern,
 * ignoring case. Items keep the order they were given in.
 */
class SearchIndex(items: List<SearchItem>) {

    interface SearchItem {
        fun searchTerms(): List<String>
        fun description(): String
        fun title(): String
        val screen: SettingScreen?
    }

    private val items: List<SearchItem> = ArrayList(items)

    fun search(pattern: String): List<SearchItem> {
        val p = pattern.trim()
        if (p.isEmpty()) {
            return emptyList()
        }
        return items.filter { item -> item.searchTerms().any { it.contains(p, ignoreCase = true) } }
    }
}
