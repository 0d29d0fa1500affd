/*
 * Keeps order-conditions state as plain fields with getters and setters: a JSON string of
 * available conditions, a JSON string of the current filter, four flags and the last search text.
 * onSubscribe and onUnsubscribe do nothing, so the state is held only in this object's fields.
 */
package cylerel.activity.orders.orderconditions

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity

/**
 * Subscription that keeps state data of the order conditions
 */
class ConditionsSubscription(key: BaseSubscription.SubscriptionKey) : StatefulSubscriptionActivity(key) {
    override fun onSubscribe() {
        //do nothing
    }

    override fun onUnsubscribe() {
        //do nothing
    }

    /**
     * The default is nine condition keys, each with a null second argument, serialized with Gson.
     * setFieldsJson replaces the whole string without parsing it.
     */
    private var fieldsJson = GsonBuilder().create().toJson(
        AvailableConditionList(
            listOf(
                AvailableCondition("LAST", null),
                AvailableCondition("CHANGE_PCT", null),
                AvailableCondition("VOL", null),
                AvailableCondition("SS", null),
                AvailableCondition("FR", null),
                AvailableCondition("INST_TRADED", null),
                AvailableCondition("DAILY_PNL", null),
                AvailableCondition("MARGIN_C", null),
                AvailableCondition("DATETIME", null)
            )
        )
    )

    /**
     * The default filter is not a cancel order, allows outside trading hours and has no
     * conditions; setFilterJson overwrites it unchecked.
     */
    private var filterJson = Gson().toJson(
        ConditionsPayload(
            OrderConditionDetails(
                isCancelOrder = false,
                allowOutsideTradingHours = true,
                conditionList = emptyList()
            )
        )
    )

    /**
     * Each flag starts false and changes only through its setter.
     */
    private var initialized: Boolean = false

    private var dirty: Boolean = false

    private var expanded: Boolean = false

    private var restored: Boolean = false

    /**
     * Empty until setLastSearch is called.
     */
    private var lastSearch: String = ""

    fun setFieldsJson(string: String) {
        fieldsJson = string
    }

    fun setInitialized(b: Boolean) {
        initialized = b
    }

    fun setRestored(b: Boolean) {
        restored = b
    }

    fun setFilterJson(string: String) {
        filterJson = string
    }

    fun setDirty(b: Boolean) {
        dirty = b
    }

    fun setLastSearch(string: String) {
        lastSearch = string
    }

    fun setExpanded(b: Boolean) {
        expanded = b
    }

    fun getFieldsJson() = fieldsJson

    fun getFilterJson() = filterJson

    fun getLastSearch() = lastSearch

    fun isExpanded() = expanded

    fun isInitialized() = initialized

    fun isRestored() = restored

    fun isDirty() = dirty
}
