/*
 * Keeps the margin cushion of condition cells in step with the Cushion tag of the selected
 * account's account-related data. Adding the first cell subscribes through
 * AccountRelatedDataManager, and removing the last cell or clearing the conditions unsubscribes.
 * Each data update copies the new cushion into every tracked cell whose value differs and then
 * notifies the list listener once.
 */
package cylerel.activity.orders.orderconditions

import orders.AccountDataListener
import orders.AccountRelatedData
import orders.AccountRelatedDataManager
import orders.AccountRelatedDataSubscriber

class CushionConditionTracker(private val listener: ConditionListUpdateListener,
                              selectedAccountOrAllocId: String
) : ConditionCellObserver,AccountDataListener{

    private val accountOrAllocId: String = selectedAccountOrAllocId
    private val cellRefs = mutableSetOf<ConditionItemRef>()
    private var subscribed = false
    private val accountListener = AccountRelatedDataSubscriber(
        setOf("Cushion"),
        null,
        this
    )


    override fun subscribe() {
        AccountRelatedDataManager.addListener(accountOrAllocId, null, accountListener)
        subscribed = true
    }

    override fun unsubscribe() {
        AccountRelatedDataManager.removeListener(accountOrAllocId, accountListener)
        subscribed = false
    }

    override fun onConditionsCleared() {
        unsubscribe()
    }

    override fun onConditionCellAdded(conditionCellRef: ConditionItemRef) {
        // The cached cushion is read only when already subscribed, so the first cell added gets
        // its value only from a later data update.
        if (subscribed) {
            val cellItem = conditionCellRef.item as ConditionCellItem
            val marketDataParam = cellItem.marketDataParam
            val cachedAccountRelatedData =
                AccountRelatedDataManager.getCachedAccountRelatedDataForAccount(accountOrAllocId)
            // This changes the existing param in place; a missing cache entry or tag stores null.
            marketDataParam.marginCushion = cachedAccountRelatedData?.values?.get("Cushion")
        }

        cellRefs.add(conditionCellRef)
        subscribeIfNeeded()
    }



    override fun onAccountChanged(account: String?) {
        super<AccountDataListener>.onAccountChanged(account)
    }

    override fun onAccountRelatedDataChanged(accountRelatedData: AccountRelatedData) {
        val tags = accountRelatedData.values
        if (tags != null) {
            // An update without a Cushion tag leaves every cell unchanged.
            val cushionValue = tags["Cushion"] ?: return
            var updated = false
            for (cellRef in cellRefs) {
                val cellItem = cellRef.item as ConditionCellItem
                if(cellItem.marketDataParam.marginCushion != cushionValue) {
                    // The cell ref gets a new copied item carrying the new value instead of having
                    // its param changed in place.
                    cellRef.item = cellItem.copy(
                        marketDataParam = cellItem.marketDataParam.copy(marginCushion = cushionValue)
                    )
                    updated = true
                }
            }

            // At most one notification per update, sent only if at least one cell changed.
            if (updated) {
                listener.onListUpdated()
            }
        }

    }

    override fun onConditionItemRemoved(item: ConditionCellItem) {

        // Matching is by item id, so every ref with that id is dropped.
        cellRefs.removeIf { ref ->
            ref.item.id == item.id
        }

        // Unsubscribes only once no tracked cells remain.
        if (cellRefs.isEmpty() && subscribed) {
            unsubscribe()
        }
    }

    override fun onConditionsChanged() {
        subscribeIfNeeded()

    }

    private fun subscribeIfNeeded() {
        if (cellRefs.isNotEmpty() && !subscribed) {
            subscribe()
        }
    }
}
