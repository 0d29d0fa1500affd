/*
 * Keeps the view state of the one-cancels-another order screen and subscribes market data for the
 * contracts of its orders. The state flow is rebuilt from the group manager's orders on each
 * refresh or cancellation. Its modified flag is the negation of the manager's saved-state check.
 * On subscribe, a record is built per order contract and the shared listener is attached. On
 * unsubscribe the listener is detached and the records are dropped; only records whose add or
 * remove call returned true are sent to the control.
 */
package app.orders.oca

import fields.FieldIds
import fields.FieldSet
import android.app.Activity
import app.contract.ContractDetailsNavigator
import control.Record
import control.RecordListener
import oca.OcaFragmentCallbacks
import cylerel.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import orders.OcaGroupManager
import orders.OrderGroupMember

class OcaSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {
    /**
     * Starts with no orders and unmodified; viewState exposes it to callers only as a read-only
     * Flow.
     */
    private val state: MutableStateFlow<OneCancelsAnotherViewState> = MutableStateFlow(OneCancelsAnotherViewState(emptyList(), false))

    fun cancelOrder(localOrderId: String) {
        OcaGroupManager.getInstance().removeChildOrder(localOrderId)
        refreshOrdersState()
    }

    fun viewState(): Flow<OneCancelsAnotherViewState> = state

    fun refreshOrdersState() {
        val oldState = state.value
        // Only OrderGroupMember entries from the manager are kept; anything else it returns is
        // dropped.
        val orders = OcaGroupManager.getInstance().allOrders.filterIsInstance<OrderGroupMember>()
        state.value = oldState.copy(orders = orders, isModified = OcaGroupManager.getInstance().isSavedStateUnchanged.not())
    }

    fun updateModified() {
        state.value = state.value.copy(isModified = OcaGroupManager.getInstance().isSavedStateUnchanged.not())
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    /**
     * Records subscribed in onSubscribe, kept so that onUnsubscribe removes the listener from the
     * same records.
     */
    private val pendingRecords = mutableSetOf<Record>()

    override fun onSubscribe() {
        refreshOrdersState()
        pendingRecords.addAll(state.value.orders.map { control.Control.getInstance().buildRecordForRequest(it.contract.conidExchange()) })
        // Only records where addListener returned true are sent, and saveRecords skips the control
        // call when that list is empty.
        pendingRecords.mapNotNull { filterForInclusion(it, recordCallback) }.let { saveRecords(it) }
    }

    override fun onUnsubscribe() {
        pendingRecords.mapNotNull { filterForRemoval(it, recordCallback) }.let { saveRecords(it) }
        pendingRecords.clear()
    }

    private fun saveRecords(records: List<Record>) {
        if (records.isNotEmpty()) {
            control.Control.getInstance().sendRecordsList(records)
        }
    }

    private val recordCallback: RecordListener = object : RecordListener {
        override fun getFieldSet(): FieldSet = MKT_FIELDS_TO_SHOW_IN_UI

        // Updates reach the subscriber only if it implements OcaFragmentCallbacks; otherwise they
        // are dropped.
        override fun onRecordUpdate(record: Record) {
            super.onRecordUpdate(record)
            (subscriber() as? OcaFragmentCallbacks)?.updateFromRecord(record)
        }
    }

    fun filterForInclusion(record: Record, listener: RecordListener): Record? =
        if (record.addListener(listener, true)) {
            record
        } else {
            null
        }

    fun filterForRemoval(record: Record, listener: RecordListener): Record? =
        if (record.removeListener(listener, true)) {
            record
        } else {
            null
        }

    fun isModified(): Boolean = state.value.isModified

    companion object {
        /**
         * Market fields requested for each order's contract, plus whatever fields the contract
         * details tracker adds.
         */
        private val MKT_FIELDS_TO_SHOW_IN_UI: FieldSet = FieldSet(
            FieldIds.SYMBOL,
            FieldIds.SEC_TYPE,
            FieldIds.EXCHANGE,
            FieldIds.SHORT_EXCHANGE,
            FieldIds.PRIMARY_EXCHANGE,
            FieldIds.LAST_PRICE,
            FieldIds.CLOSE_PRICE,
            FieldIds.MARK_PRICE,
            FieldIds.CUSTOM_COLOR,
            FieldIds.CURRENCY,
            FieldIds.LISTING_EXCHANGE,
            FieldIds.CONTRACT_NAME_TEXTUAL_ID
        ).addFields(ContractDetailsNavigator.createTracker())
    }
}
