package cylerel.activity.orders.orderconditions

import control.FieldIdSnapshot
import control.Record
import control.RecordListener
import fields.FieldSet

/**
 * Watches the condition cells of one condition type for the data their values need (market data,
 * account data, order rules). The conditions screen calls track and untrack as cells come and go,
 * and start and stop with the screen; an observer overrides the hooks it needs.
 */
interface ConditionCellObserver : RecordListener {

    fun track(cellRef: ConditionItemRef) {
        onCellAdded(cellRef)
        onConditionCellAdded(cellRef)
        addCell(cellRef)
    }

    fun untrack(item: ConditionCellItem) {
        onItemRemoved(item)
        onConditionItemRemoved(item)
        removeCell(item)
    }

    fun start() {
        onStart()
        subscribe()
        ensureSubscribed()
    }

    fun stop() {
        onStop()
        unsubscribe()
    }

    fun onCellAdded(conditionCellRef: ConditionItemRef) {}

    fun onConditionCellAdded(conditionCellRef: ConditionItemRef) {}

    fun addCell(conditionCellRef: ConditionItemRef) {}

    fun onItemRemoved(item: ConditionCellItem) {}

    fun onConditionItemRemoved(item: ConditionCellItem) {}

    fun removeCell(item: ConditionCellItem) {}

    fun onStart() {}

    fun onStop() {}

    fun subscribe() {}

    fun unsubscribe() {}

    /** Subscribes again if it has cells to feed (the screen came back while cells were tracked). */
    fun ensureSubscribed() {}

    fun onCellUpdated(cellRef: ConditionItemRef) {}

    fun onConditionsCleared() {}

    fun onConditionsChanged() {}

    /** An observer that listens to records hears their changes here. */
    fun onRecordUpdated(record: Record, fieldIdSnapshot: FieldIdSnapshot?) {
        onRecordChanged(record)
    }

    /** The fields an observer that listens to records needs streamed. */
    fun fieldSet(): FieldSet = FieldSet.EMPTY

    override fun onRecordChanged(record: Record, changed: FieldIdSnapshot?) {
        onRecordUpdated(record, changed)
    }

    override fun getFieldSet(): FieldSet = fieldSet()
}
