/*
 * Tracks a loading state for each condition cell while its input is prefilled from market data.
 * Adding a cell with an unfilled input marks it loading and starts a 1.5-second timer. Each later
 * update of that cell retries the prefill, and the first success cancels the timer, clears loading
 * and notifies the listener. If the timer fires first, it makes one last attempt through
 * BaseTwsPlatform.h and clears loading whatever the outcome.
 */
package cylerel.activity.orders.orderconditions

import cylerel.shared.app.BaseTwsPlatform
import java.util.Timer
import java.util.TimerTask

/**
 * tries to prefill cells with initial values based on the current market data
 */
class InitialValuePrefiller(private val listener: ConditionListUpdateListener): ConditionCellObserver,
    ConditionCellTracker.ConditionCellListener {
    data class InitialValueState(val cellRef: ConditionItemRef, var isLoading: Boolean)
    /**
     * Keyed by cellId; a cell whose input was already filled when added is stored with isLoading
     * false and never retried.
     */
    private val initialValueStates = mutableMapOf<String, InitialValueState>()
    private val timerTasks = mutableMapOf<String, Timer>()

    override fun onCellUpdated(cellRef: ConditionItemRef) {
        val valueState = initialValueStates[cellRef.cellId]
        /**
         * Cells no longer loading are skipped, but a cell with no stored state still tries to
         * prefill.
         */
        if (valueState?.isLoading == false) return
        if (tryPrefill(cellRef)) {
            timerTasks[cellRef.cellId]?.cancel()
            initialValueStates[cellRef.cellId]?.apply {
                isLoading = false
            }
            listener.onListUpdated()
        }
    }

    override fun onConditionsCleared() {
    }

    override fun onConditionCellAdded(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.item as? ConditionCellItem ?: return
        val gfisItem = cellItem.conditionType
        // Comparing with true counts a null result as not filled.
        val isInputFilled = gfisItem.isInputCellFilled(cellItem.orderConditionUIParam) == true

        initialValueStates[conditionCellRef.cellId] = InitialValueState(conditionCellRef, !isInputFilled)

        if (!isInputFilled) {
            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    // Cancelling inside the task lets this single run finish and ends the timer's
                    // thread afterwards.
                    timer.cancel()
                    BaseTwsPlatform.h {
                        tryPrefill(conditionCellRef)
                        initialValueStates[conditionCellRef.cellId]?.apply {
                            isLoading = false
                        }
                        listener.onListUpdated()
                    }
                }
            }
            timer.schedule(task, 1500) // stop the loading state after 1.5 seconds
            timerTasks[conditionCellRef.cellId] = timer
        }
    }

    override fun onConditionItemRemoved(item: ConditionCellItem) {
        initialValueStates.remove(item.conditionId)
        // Cancelling stops the final prefill and listener call for a cell that has already been
        // removed.
        timerTasks.remove(item.conditionId)?.cancel()
    }

    override fun onConditionsChanged() {
    }

    /**
     * Returns null for a cell that was never added.
     */
    fun getInitialValueState(cellRefId: String): InitialValueState? {
        return initialValueStates[cellRefId]
    }

    private fun tryPrefill(cellRef: ConditionItemRef): Boolean {
        val cellItem = cellRef.item as ConditionCellItem
        val gfisItem = cellItem.conditionType
        return gfisItem.tryPrefillInitialValueBasedOnCurrentMarketData(cellItem)
    }
}
