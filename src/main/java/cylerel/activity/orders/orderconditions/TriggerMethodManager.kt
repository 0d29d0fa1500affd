/*
 * Fills each condition cell with the price trigger methods available for its contract and picks a
 * default method when none is set. It runs both when a cell is added and when a cell is updated.
 * It reads the methods from the Control record for the cell's conIdEx, writes them into
 * marketDataParam and notifies the listener once per cell.
 */
package cylerel.activity.orders.orderconditions

import control.Control
import utils.addToSet
import utils.removeFromSet

class TriggerMethodManager(private val listener: ConditionListUpdateListener) : ConditionCellObserver,
    ConditionCellTracker.ConditionCellListener {
    private val cellsByConId = mutableMapOf<String, MutableSet<ConditionItemRef>>()

    override fun onCellUpdated(cellRef: ConditionItemRef) {
        updateTriggerMethods(cellRef)
    }

    override fun onStart() {}

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {

        // Cells that are not a ConditionCellItem, or that lack a conIdEx, are neither tracked nor
        // updated here.
        val conIdEx = (conditionCellRef.item as? ConditionCellItem)?.conditionParam?.conditionCondIdEx ?: return

        cellsByConId.addToSet(conIdEx, conditionCellRef)

        updateTriggerMethods(conditionCellRef)
    }

    override fun onItemRemoved(item: ConditionCellItem) {
        val conIdEx = item.conditionParam.conditionCondIdEx ?: return

        cellsByConId.removeFromSet(conIdEx) { ref ->
            ref.item.id == item.id
        }
    }

    override fun onStop() {}

    /**
     * Assumes the ref holds a ConditionCellItem, and the cast throws otherwise. This matters for
     * onCellUpdated, which reaches here with no type check.
     */
    private fun updateTriggerMethods(conditionCellRef: ConditionItemRef) {
        val cell = conditionCellRef.item as ConditionCellItem
        val conId = cell.conditionParam.conditionCondIdEx
        val methods = Control.getInstance().buildRecordByCode(conId).availableTriggerMethodIds()
        // A null list leaves the cell untouched and skips the listener notification.
        if(methods == null ) return

        val param = cell.marketDataParam.copy(availablePriceTriggerMethodIds = methods)
        val cellCondParam = cell.conditionParam
        // An existing triggerMethodId is kept. Only an unset one takes the first method, and it
        // stays null if the list is empty.
        conditionCellRef.update(
            cell.copy(
                orderConditionUIParam = if(cellCondParam.triggerMethodId == null) cellCondParam.copy(triggerMethodId = methods.firstOrNull()) else cellCondParam,
                marketDataParam = param
            )
        )
        listener.onListUpdated()
    }
}
