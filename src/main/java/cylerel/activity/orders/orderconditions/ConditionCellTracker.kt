/*
 * Maps each market-data record to the set of condition cell refs that show it. It listens to those
 * records, and when an update carries any field from the tracked field set, it swaps each affected
 * cell's item for a copy with a new random market data id, then tells the list listener once.
 * addCell and removeCell keep the map and the record listeners in step. subscribe and unsubscribe
 * attach or detach every record in the map at once. subscribedRecords stops the same record from
 * being listened to twice.
 */
package cylerel.activity.orders.orderconditions

import fields.FieldIds
import fields.FieldSet
import control.Control
import control.FieldIdSnapshot
import control.Record
import control.RecordListener
import cylerel.shared.app.BaseTwsPlatform
import java.util.UUID

/**
 * Subscribes to the records of condition cells and refreshes the cells when one of the tracked fields changes
 */
class ConditionCellTracker(
    private val listUpdateListener: ConditionListUpdateListener,
    private val flagsHolder: FieldSet,
    private val listeners: List<ConditionCellListener>? = null
) : ConditionCellObserver, RecordListener {
    /**
     * Map of records and its [ConditionItemRef]s
     */
    private val cellsByRecord = LinkedHashMap<Record, MutableSet<ConditionItemRef>>()
    /**
     * Records this tracker is currently registered on as a listener; only the keys matter, since
     * every stored value is true.
     */
    private val subscribedRecords = LinkedHashMap<Record, Boolean>()

    interface ConditionCellListener {
        fun onCellUpdated(cellRef: ConditionItemRef)
    }

    /**
     * All work runs on the UI thread, and a null snapshot is ignored. For example, with tracked
     * flags {LAST_PRICE} an update carrying only {VOLUME} refreshes nothing.
     */
    override fun onRecordUpdated(record: Record, fieldIdSnapshot: FieldIdSnapshot?) {
        BaseTwsPlatform.runOnUiThread {
            fieldIdSnapshot ?: return@runOnUiThread
            if (flagsHolder.flags().any { fieldIdSnapshot.fieldIds().contains(it) }) {
                cellsByRecord[record]?.let { refs ->
                    refs.forEach { refreshCellItem(it) }
                    // Fires once per record update, after all of that record's cells are
                    // refreshed; a record with no entry in the map gives no notification.
                    listUpdateListener.notifyListUpdated()
                }
            }
        }
    }

    /**
     * Detaches from every record but keeps cellsByRecord, so a later subscribe() can reattach the
     * same records; clearing subscribedRecords is what lets it do so.
     */
    override fun unsubscribe() {
        cellsByRecord.keys.forEach {
            it.removeListener(this, true)
            Control.getInstance().sendRecordUpdate(it)
        }
        subscribedRecords.clear()
    }

    /**
     * A cell whose contract has no record code is dropped silently and never tracked. Otherwise it
     * is refreshed and the list notified before the record is registered.
     */
    override fun addCell(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.value as ConditionCellItem
        val id = cellItem.contractParam.recordCode ?: return

        val record = Control.getInstance().getRecord(id)
        refreshCellItem(conditionCellRef)
        listUpdateListener.notifyListUpdated()
        if (cellsByRecord.containsKey(record)) {
            cellsByRecord[record]?.add(conditionCellRef)
        } else {
            cellsByRecord[record] = mutableSetOf(conditionCellRef)
        }
        // Does nothing if this record is already listened to, so adding a second cell for a record
        // adds no second listener.
        subscribeRecord(record)
    }

    /**
     * Matches by the held item's id, not by ref equality; once the record's last cell is gone it
     * is unregistered and removed from the map.
     */
    override fun removeCell(item: ConditionCellItem) {
        val id = item.contractParam.recordCode ?: return

        val record = Control.getInstance().getRecord(id)
        cellsByRecord[record]?.let { set ->
            set.removeIf { it.value.id == item.id }
            if (set.isEmpty()) {
                unsubscribeRecord(record)
                cellsByRecord.remove(record)
            }
        }
    }

    /**
     * Only records still present in cellsByRecord are reattached; records whose cells were all
     * removed are not.
     */
    override fun subscribe() {
        cellsByRecord.keys.forEach {
            subscribeRecord(it)
        }
    }

    override fun fieldSet(): FieldSet {
        return flagsHolder
    }

    /**
     * Registers only records that have cells and are not already registered, then asks Control for
     * a record update.
     */
    private fun subscribeRecord(record: Record) {
        if (subscribedRecords.containsKey(record).not() && cellsByRecord.containsKey(record)) {
            record.addListener(this, true)
            Control.getInstance().sendRecordUpdate(record)
            subscribedRecords[record] = true
        }
    }

    private fun unsubscribeRecord(record: Record) {
        record.removeListener(this, true)
        Control.getInstance().sendRecordUpdate(record)
        subscribedRecords.remove(record)
    }

    /**
     * Replaces the item with a copy that has a new random market data id and notifies the listeners
     */
    private fun refreshCellItem(ref: ConditionItemRef) {
        val cellItem = ref.value as ConditionCellItem
        ref.value = cellItem.copy(
            marketDataParam = cellItem.marketDataParam.copy(
                id = UUID.randomUUID().toString()
            )
        )
        listeners?.forEach { it.onCellUpdated(ref) }
    }

    companion object {
        /** Every field the condition cells read (the union of the field sets below). */
        @JvmStatic
        fun getFieldIds(): Array<Int> =
            FieldSet(FULL_FIELDS, COMPACT_FIELDS, ALT_FIELDS, EXTENDED_FIELDS, OPTION_FIELDS).flags().toTypedArray()

        /**
         * Shared prefix of every field set below except COMPANY_FIELDS.
         */
        val BASE_FIELD_IDS =
            arrayOf(
                FieldIds.SYMBOL,
                FieldIds.SEC_TYPE,
                FieldIds.CONTRACT_DESCRIPTION_1,
                FieldIds.CONTRACT_DESCRIPTION_2,
                FieldIds.CONTRACT_DESCRIPTION_4,
                FieldIds.COMPANY_NAME,
                FieldIds.IS_EVENT_TRADING
            )

        val FULL_FIELDS = FieldSet(
            *BASE_FIELD_IDS, FieldIds.CONID_EXCHANGE, FieldIds.EXCHANGE,
            FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT, FieldIds.VOLUME, FieldIds.MARK_PRICE,
            FieldIds.MARKET_DATA_AVAILABILITY, FieldIds.DAILY_PNL
        )

        /**
         * The compact, alt and option sets each add one field beyond the shared ones: shortable
         * shares, fee rate and option implied volatility respectively.
         */
        val COMPACT_FIELDS = FieldSet(
            *BASE_FIELD_IDS, FieldIds.CONID_EXCHANGE, FieldIds.EXCHANGE, FieldIds.SHORTABLE_SHARES,
            FieldIds.MARKET_DATA_AVAILABILITY
        )
        val ALT_FIELDS = FieldSet(
            *BASE_FIELD_IDS, FieldIds.CONID_EXCHANGE, FieldIds.EXCHANGE, FieldIds.FEE_RATE,
            FieldIds.MARKET_DATA_AVAILABILITY
        )

        val EXTENDED_FIELDS = FieldSet(
            *BASE_FIELD_IDS, FieldIds.CONID_EXCHANGE, FieldIds.EXCHANGE,
            FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT, FieldIds.MARK_PRICE,
            FieldIds.MARKET_DATA_AVAILABILITY
        )

        val OPTION_FIELDS = FieldSet(
            *BASE_FIELD_IDS, FieldIds.CONID_EXCHANGE, FieldIds.EXCHANGE, FieldIds.OPTION_IMPLIED_VOLATILITY,
            FieldIds.MARKET_DATA_AVAILABILITY
        )

        val COMPANY_FIELDS = FieldSet(FieldIds.COMPANY_NAME)
    }
}
