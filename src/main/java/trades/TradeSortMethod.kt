package trades

import cylerel.app.R
import strings.ResourceStrings

/**
 * The orders the trades list can be sorted in. The id is what the last-used sort setting stores;
 * the sort name is shown above the list.
 */
enum class TradeSortMethod(val id: String, private val nameRes: Int) {
    MOST_RECENT("most_recent", R.string.SORT_MOST_RECENT),
    BUYS_AND_SELLS("buys_sells", R.string.SORT_BUYS_SELLS),
    SELLS_AND_BUYS("sells_buys", R.string.SORT_SELLS_BUYS),
    ALPHABETICAL_SYMBOL("symbol_az", R.string.SORT_SYMBOL_AZ),
    ALPHABETICAL_SYMBOL_REVERSED("symbol_za", R.string.SORT_SYMBOL_ZA);

    val sortName: String
        get() = ResourceStrings.getString(nameRes)

    companion object {
        fun getDefault(): TradeSortMethod = MOST_RECENT

        /** The method stored under the id; the default for an unknown one. */
        fun byId(id: String?): TradeSortMethod = values().firstOrNull { it.id == id } ?: getDefault()
    }
}
