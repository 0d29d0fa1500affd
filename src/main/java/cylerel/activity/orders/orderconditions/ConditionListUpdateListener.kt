package cylerel.activity.orders.orderconditions

/**
 * Told by the condition trackers (market data, account data, prefilled values) that the values of
 * the conditions list changed, so the list is rebuilt.
 */
interface ConditionListUpdateListener {
    /** Rebuilds the items the conditions list shows. */
    fun refreshItems()

    fun onListUpdated() = refreshItems()

    fun notifyListUpdated() = onListUpdated()
}
