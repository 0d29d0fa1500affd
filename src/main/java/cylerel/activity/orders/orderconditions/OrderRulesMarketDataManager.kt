/*
 * Fetches order rules once per contract for condition cells and attaches the outcome to every cell
 * of that contract. Cells come in through onCellAdded and are grouped by conIdEx in cellsByConId.
 * The first cell of a contract with no cached result sends a request and marks the contract in
 * pendingConIds, so later cells do not repeat it. The callback posts its work through
 * BaseTwsPlatform.post, caches a ConditionPriceRuleResult, copies it into each tracked cell's
 * marketDataParam and notifies the listener. Cells added after a result arrives get the cached
 * value at once.
 */
package cylerel.activity.orders.orderconditions

import control.Control
import cylerel.shared.app.BaseTwsPlatform
import orders.OrderRulesCallback2
import orders.OrderRulesResponse
import utils.TaggedLogger
import utils.addToSet
import utils.removeFromSet

class OrderRulesMarketDataManager(private val listener: ConditionListUpdateListener) : ConditionCellObserver {
    private val cellsByConId = mutableMapOf<String, MutableSet<ConditionItemRef>>()
    /**
     * Cached outcome per contract, whether success or failure. A failure is cached too, so no new
     * request is sent for that contract while it stays here.
     */
    private val resultsByConId = mutableMapOf<String, ConditionPriceRuleResult>()
    /**
     * Set to true when a request is sent. It is not cleared on a response, only when all cells of
     * the contract are removed.
     */
    private val pendingConIds = mutableMapOf<String, Boolean>()
    private val logger = TaggedLogger("OrderRulesMarketDataManager")

    class ConditionPriceRuleResult(
        val conIdEx: String,
        val orderRulesResponse: OrderRulesResponse?,
        val isFailed: Boolean
    ) {
        // Results are identified by contract only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as ConditionPriceRuleResult
            // Example: a failed result and a successful result for the same conIdEx are equal and
            // share one hash.
            return conIdEx == other.conIdEx
        }

        override fun hashCode(): Int {
            return conIdEx.hashCode()
        }

        override fun toString(): String {
            return "ConditionPriceRuleResult(conIdEx=$conIdEx, orderRulesResponse=$orderRulesResponse, isFailed=$isFailed)"
        }
    }

    override fun onStart() {}

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {

        // Only ConditionCellItem cells with a non-null conIdEx are tracked; any other item is
        // ignored.
        val conIdEx = (conditionCellRef.item as? ConditionCellItem)?.conditionParam?.conditionCondIdEx ?: return

        // The cell is registered before the cache lookup, so a response that arrives later still
        // reaches it.
        cellsByConId.addToSet(conIdEx, conditionCellRef)

        resultsByConId[conIdEx]?.let { result ->
            val item = conditionCellRef.item as ConditionCellItem
            conditionCellRef.update(
                item.copy(
                    marketDataParam = item.marketDataParam.copy(
                        conditionPriceRuleResult = result
                    )
                )
            )
            listener.onListUpdated()
        } ?: run {
            // Prevents duplicate requests when several cells share a contract before the first
            // response returns.
            if (pendingConIds[conIdEx] != true) {
                pendingConIds[conIdEx] = true
                Control.getInstance().sendOrderWithJson(conIdEx, 'B', null, OrderRulesCallback(conIdEx, this))
            }
        }
    }

    override fun onItemRemoved(item: ConditionCellItem) {
        val conIdEx = item.conditionParam.conditionCondIdEx ?: return
        cellsByConId.removeFromSet(conIdEx) { ref ->
            ref.item.id == item.id
        }
        // The cached result and pending flag are dropped only when no entry for the contract is
        // left, so a cell added later fetches fresh rules.
        if(!cellsByConId.containsKey(conIdEx)) {
            resultsByConId.remove(conIdEx)
            pendingConIds.remove(conIdEx)
        }
    }

    override fun onStop() {}

    private class OrderRulesCallback(private val conIdEx: String, private val manager: OrderRulesMarketDataManager) : OrderRulesCallback2 {
        override fun onError(errorMessage: String?) {
            manager.logger.err("Failed to get OrderRules for conidEx: $conIdEx, error: $errorMessage")
            // The error is logged directly, while the map and cell changes go through
            // BaseTwsPlatform.post, the same as in onResponse.
            BaseTwsPlatform.post {
                // The result is stored with no response and isFailed set, so the cells carry a
                // failed result instead of none.
                val result = ConditionPriceRuleResult(conIdEx, null, isFailed = true)
                manager.resultsByConId[conIdEx] = result
                manager.cellsByConId[conIdEx]?.forEach { ref ->
                    val item = ref.item as ConditionCellItem
                    ref.update(
                        item.copy(
                            marketDataParam = item.marketDataParam.copy(
                                conditionPriceRuleResult = result
                            )
                        )
                    )
                }
                manager.listener.onListUpdated()
            }
        }

        override fun onResponse(response: OrderRulesResponse) {
            BaseTwsPlatform.post {
                applyResponse(conIdEx, response, manager)
            }
        }

        /**
         * Replaces any cached result for the contract, copies the new result into the
         * marketDataParam of every tracked cell, and fires one list update for the whole batch.
         */
        private fun applyResponse(conIdEx: String, response: OrderRulesResponse, manager: OrderRulesMarketDataManager) {
            val result = ConditionPriceRuleResult(conIdEx, response, isFailed = false)
            manager.resultsByConId[conIdEx] = result
            manager.cellsByConId[conIdEx]?.forEach { ref ->
                val item = ref.item as ConditionCellItem
                ref.update(
                    item.copy(
                        marketDataParam = item.marketDataParam.copy(
                            conditionPriceRuleResult = result
                        )
                    )
                )
            }
            manager.listener.onListUpdated()
        }
    }
}
