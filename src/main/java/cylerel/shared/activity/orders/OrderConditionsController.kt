/*
 * Drives the order-conditions row of an order entry or preview screen. It keeps the conditions
 * JSON as the controller's value, decides when the row is shown, and renders each condition as a
 * numbered line inside and/or groups. The editor screen opens through the navigator, and its
 * result comes back through the result launcher into saveConditions. saveConditions stores the
 * value, notifies the listener, recomputes visibility and rebuilds the rows. Descriptions that
 * lack market data subscribe to records, and last-price conditions fetch per-contract order rules
 * into pendingRules; both paths rebuild the rows on the main thread once data arrives.
 */
package cylerel.shared.activity.orders

import account.Account
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.contract.SecType
import control.Control
import control.OrderEntryTelemetryManager
import control.Record
import control.RecordListener
import fields.FieldIds
import fields.FieldSet
import currencies.AvailableCurrenciesDataManager
import currencies.AvailableCurrenciesDataManager.AvailableCurrencyCallback
import cylerel.activity.orders.orderconditions.AvailableConditionList
import cylerel.activity.orders.orderconditions.ConditionCellTracker
import cylerel.activity.orders.orderconditions.ConditionsEditorRequest
import cylerel.activity.orders.orderconditions.ConditionsPayload
import cylerel.activity.orders.orderconditions.OrderCondition
import cylerel.activity.orders.orderconditions.OrderConditionType
import cylerel.activity.orders.orderconditions.PriceTriggerMethod
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.persistent.OrderEntryIntro
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.RequestCodes
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import navigation.OrderConditionsNavigator
import orders.OrderRulesCallback2
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.OrderView
import orders.TimeInForce
import resources.ColorIds
import resources.LayoutIds
import res.StringIds
import resources.ViewIds
import strings.ResourceStrings
import util.StringUtils
import utils.DeviceUtils
import utils.JsonUtils
import utils.LogUtils
import utils.NumberUtils
import utils.TaggedLogger

/**
 * Takes a nullable data holder. When it is null, visibility and rebuilds fall back to lastResponse
 * and the display mode, and buttons that depend on the order's state stay hidden.
 */
class OrderConditionsController(row: View, orderEditProvider: OrderEntryCallbacks, dataHolder: BaseOrderEntryDataHolder?, displayMode: DisplayMode) : BaseOrderEntryController(row, orderEditProvider.activity) {
    private val rowView = row
    private val provider = orderEditProvider
    private val dataHolder = dataHolder
    private val displayMode = displayMode
    /**
     * Fallback formatter for date-time conditions, used only when the localized java.time
     * formatting throws. Its time zone is overwritten on each use, so it holds the zone of the
     * last condition formatted.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())
    /**
     * Set once by registerCurrencyCallback, so the currency listener is added to the data manager
     * at most one time per controller.
     */
    private var currencyCallback: AvailableCurrencyCallback<String?>? = null
    /**
     * Rules from the last onOrderRulesChanged call. Rebuilds and visibility checks use them in
     * place of the holder's rules when dataHolder is null.
     */
    private var lastResponse: OrderRulesResponse? = null
    private val logger = TaggedLogger("OrderConditionsController")

    /**
     * Any of these optional views may be missing from the layout, so every use of them goes
     * through a null-safe call or a null-tolerant utility.
     */
    private val conditionsPanel: View? = row.findViewById(ViewIds.conditions_panel)
    private val addPanel: View? = row.findViewById(ViewIds.add_conditions_panel)
    private val addButton: View? = row.findViewById(ViewIds.add_conditions_button)
    private val editButton: View? = row.findViewById(ViewIds.edit_conditions_button)
    private val removeButton: View? = row.findViewById(ViewIds.remove_conditions_button)
    private val conditionsContainer = row.findViewById<ViewGroup>(ViewIds.conditions_list)
    private val summaryContainer = row.findViewById<ViewGroup>(ViewIds.conditions_summary_container)
    private val summaryText = row.findViewById<TextView>(ViewIds.conditions_action_text)
    private val descriptionText = row.findViewById<TextView>(ViewIds.conditions_outside_rth_text)

    /**
     * The two badge views that refreshRows shows or hides together, based on the
     * conditional-orders intro state.
     */
    private val rowViews = listOf(row.findViewById<View>(ViewIds.conditions_badge),row.findViewById<View>(ViewIds.conditions_title_badge))

    /**
     * Records this controller currently listens to. A set keeps one entry when the same record is
     * added twice, and unsubscribeRecords detaches every one.
     */
    private val subscribedRecords = linkedSetOf<Record>()
    private val recordListener = object : RecordListener {
        // Any update to a subscribed record rebuilds all condition rows on the main thread. That
        // rebuild calls toggleRecordSubscription again, which drops the listener once the record
        // has data.
        override fun onRecordUpdate(record: Record) {
            BaseTwsPlatform.runOnMain { refreshRowUi() }
        }

        // Requests the base id plus the fields the condition cell tracker reads, so updates cover
        // the data the descriptions show.
        override fun getFieldSet(): FieldSet {
            return FieldSet(*(arrayOf(FieldIds.BASE_ID) + ConditionCellTracker.getFieldIds()))
        }
    }

    /**
     * Order-rules state per contract key for last-price conditions. EmptyOrderHandler means
     * flagged by describeCondition but not yet sent, EmptyOrderMarker means in flight, and
     * LoadedOrderRules and FailedOrderRules are results. Nothing here removes entries, so each key
     * is fetched once per controller.
     */
    private val pendingRules = LinkedHashMap<String, OrderEntryMarker>()

    init {
        // The row starts hidden; updateRowVisibility later decides whether to show it.
        rowView.visibility = View.GONE
        addButton?.setOnClickListener { startOrderConditionsScreen() }
        editButton?.setOnClickListener { startOrderConditionsScreen() }
        removeButton?.setOnClickListener { provider.showOrderConditionsRemoveDialog() }
        // Taps on the title and summary open the editor only while the edit button is visible, so
        // they follow the same rules as that button.
        rowView.findViewById<View>(ViewIds.conditions_title)?.setOnClickListener { onEditIfVisible() }
        rowView.findViewById<View>(ViewIds.conditions_summary)?.setOnClickListener { onEditIfVisible() }
        // The conditions entry section exists only in ORDER_ENTRY mode; in preview it is gone.
        BaseUIUtil.setVisibleOrGone(rowView.findViewById<View>(ViewIds.conditions_entry_section), displayMode == DisplayMode.ORDER_ENTRY )

        if (this.displayMode == DisplayMode.ORDER_PREVIEW) {
            summaryText.setPadding(0,0,0,0)
        }

        addPanel?.setOnClickListener { startOrderConditionsScreen() }
    }

    /**
     * The controller's stored value is the conditions JSON string; a value of any other type would
     * make this cast throw.
     */
    public override fun getConditionsJson(): String?  = value as String?


    private val resultLauncher = orderEditProvider.createResultLauncher(ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == RequestCodes.ORDER_CONDITIONS) {
            // Only results carrying the ORDER_CONDITIONS code are handled. A missing JSON string
            // is saved as null, which clears the stored value.
            val conditions = result.data?.extras?.getString("cylerel.act.order.orderData.conditions.json")
            logger.log("result:: $conditions")
            BaseTwsPlatform.runOnMain {
                // The modified flag is applied before saving, so the order is marked modified even
                // when the returned JSON equals the current value and saveConditions changes
                // nothing.
                val wasModified = result.data?.extras?.getBoolean("cylerel.act.order.orderData.conditions.wasModified") == true
                if (wasModified) {
                    markModified(true)
                }
                saveConditions(conditions)
            }
        }
    })

    private fun startOrderConditionsScreen() {
        // Opening the editor dismisses the conditional-orders intro and its new badge, even when
        // the editor then does not open.
        val intro = OrderEntryIntro.CONDITIONAL_ORDERS
        intro.close()
        intro.hideNewBadge()
        // Without a data holder there are no rules or account to pass, so nothing opens.
        val holder = dataHolder
        if (holder == null) {
            logger.err("orderDataHolder was null inside OrderConditionsController#startOrderConditionsScreen()")
            return
        }
        // Time in force counts as set unless it is NONE, and a missing option falls back to the
        // default code.
        val hasTimeInForce = !StringUtils.equalsObjects(holder.tifOption, TimeInForce.NONE)
        val timeInForceCode = holder.tifOption?.code ?: TimeInForce.DEFAULT.code
        val rulesJson = holder.rulesResponse?.rulesJson!!
        // An unselected account shows a dialog instead of the editor; a null account id or a null
        // activity opens nothing.
        if (holder.accountModel == Account.NOT_SELECTED) {
            provider.showAccountNotSelectedDialog()
        } else {
            // The request carries the current JSON, the rules, whether the order type allows
            // conditional cancel, the time-in-force data, whether the order already exists, the
            // account, the contract key, and the order type names for cancel conditions.
            holder.accountModel?.accountId?.let { accountId ->
                provider.activity?.let { activity ->
                    OrderConditionsNavigator.open(
                        activity,
                        resultLauncher,
                        ConditionsEditorRequest(
                            getConditionsJson(),
                            rulesJson,
                            holder.orderTypeState?.hasCondCancel() ?: false,
                            hasTimeInForce,
                            timeInForceCode!!,
                            false,
                            !holder.isNewOrder(),
                            accountId,
                            provider.getRecordOrSnapshot().conidExch(),
                            getOrderTypeNames(true)
                        )
                    )
                }
            }
        }
    }

    override fun isOrderEntryMode(): Boolean {
        return displayMode == DisplayMode.ORDER_ENTRY
    }


    /**
     * The argument is cast to OrderView, so callers must pass one or null. Rows are refreshed
     * against the current rules before the new order's conditions are saved through toString; null
     * conditions save null.
     */
    override fun onOrderTypeChanged(that: Any?) {
        val conditions = (that as OrderView?)?.conditions
        refreshRows()
        saveConditions(conditions?.toString())
    }

    override fun isVisibleWhenEmpty(): Boolean = true


    /**
     * Returns text only when isRowHidden is false for the current JSON and the payload holds at
     * least one condition. The text fills the format with the submit-or-cancel label and the
     * matching order type names serialized as a JSON array; otherwise the result is null.
     */
    override fun getDisplayText(): String? {
        if (!isRowHidden(getConditionsJson())) {
            getConditionsJson()?.let { conditions ->
                return JsonUtils.fromJson<ConditionsPayload>(
                    conditions,
                    ConditionsPayload::class.java
                )?.let { payload ->
                    if (payload.details.conditionList.isNotEmpty()) {
                        String.format(
                            ResourceStrings.getString(StringIds.conditions_display_text),
                            ResourceStrings.getString(if (payload.details.isCancelOrder) StringIds.conditions_cancel_order else StringIds.conditions_submit_order),
                            JsonUtils.toJson(getOrderTypeNames(payload.details.isCancelOrder))
                        )
                    } else {
                        null
                    }
                }
            }
        }

        return null
    }

    /**
     * Builds one condition's sentence as leading part, display operator and formatted value. For
     * example, a leading part "P H", operator ">=" and value "V" give "P H ≥ V". Returns null when
     * the rules have no descriptor for the condition's key, and appendConditionRow then skips the
     * row.
     */
    private fun describeCondition(
        condition: OrderCondition,
        availableConditions: AvailableConditionList?
    ): String? {
        val conditionKey = condition.conditionType
        val descriptor = availableConditions?.conditions?.find { it.conditionKey == conditionKey }
        if (descriptor == null) {
            logger.err("No order rules descriptor for $conditionKey")
            return null
        }
        val param = condition.param
        val oType = OrderConditionType.fromKey(conditionKey)
        // Instrument-traded conditions return early with their own template. It holds the symbol
        // plus the security type's display name, and adds the exchange only when it is set and not
        // "ANY".
        if (oType == OrderConditionType.INSTRUMENTS_TRADED) {
            var instrument = param.symbol
            param.secType?.let {
                instrument += " " + SecType.fromCode(it).displayName
            }
            return if ( StringUtils.isNullOrEmpty( param.exchange) || StringUtils.equalsStrings("ANY" , param.exchange ) )
                String.format( ResourceStrings.getString(StringIds.condition_instrument_traded), instrument )
            else
                String.format( ResourceStrings.getString(StringIds.condition_instrument_traded_on_exchange), instrument, param.exchange )
        }
        val valueText = when (oType) {
            OrderConditionType.MARGIN_CUSHION ->
                BaseUIUtil.toDisplayText(param.marginCushion?.toString()?.let {
                    "$it${OrderConditionType.MARGIN_CUSHION.inputCellUnitString()}"
                }).toString()
            OrderConditionType.CHANGE_PERCENT ->
                BaseUIUtil.toDisplayText(NumberUtils.toStringOrNull(param.percent)?.let { pattern -> "$pattern${OrderConditionType.CHANGE_PERCENT.inputCellUnitString()}" })
                    .toString()
            // Last-price values need the contract's price format. Loaded rules format the price,
            // and failed rules show the raw number. A first sighting stores a placeholder that
            // bindConditions turns into a rules request; until then the value stays empty.
            OrderConditionType.LAST_PRICE -> {
                val conidEx = param.conid
                val price = param.price
                var value = ""
                if (conidEx != null && price != null) {
                    val item = pendingRules[conidEx]
                    if (item is LoadedOrderRules) {
                        value = item.response.getPriceFormat().format(price).toString()
                    } else if (item is FailedOrderRules) {
                        value = NumberUtils.toStringOrNull(price) ?: ""
                    } else if (item == null) {
                        pendingRules[conidEx] = EmptyOrderHandler()
                    }
                }
                // The record's unit label, when present, is appended even to an empty value, so ""
                // becomes " L" for a label L.
                val rec = Control.getInstance().getRecord(param.conid)
                rec.unitLabel?.let {
                    value = "$value $it"
                }
                BaseUIUtil.toDisplayText(value).toString()
            }
            OrderConditionType.SHORTABLE_SHARES ->
                param.shortableShares?.let { "$it ${ResourceStrings.getString(StringIds.condition_shares)}" }.orEmpty()
            // Date-time conditions are shown in the contract's time zone, or the device default
            // when the record gives none. The epoch milliseconds are formatted in the localized
            // LONG style, with the SimpleDateFormat fallback used if that throws.
            OrderConditionType.DATE_TIME ->
                param.time?.let { ms ->
                    val tzId: String? =
                        provider.getRecordOrSnapshot().timeZoneId()
                    val tz = TimeZone.getTimeZone(tzId ?: TimeZone.getDefault().id)
                    val formatted = try {
                        val time = Instant.ofEpochMilli(ms).atZone(tz.toZoneId()).toLocalDateTime()
                        time.format(
                            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
                                .withLocale(Locale.getDefault())
                        )
                    } catch (ex: Exception) {
                        dateFormat.timeZone = tz
                        dateFormat.format(ms)
                    }
                    BaseUIUtil.toDisplayText(formatted).toString()
                }.orEmpty()
            OrderConditionType.VOLUME -> param.volume?.toString().orEmpty()
            // Daily P&L gets the currency appended once the currency manager has one. Otherwise a
            // one-time callback is registered that rebuilds the rows, so the value first shows
            // without a currency.
            OrderConditionType.DAILY_PNL -> {
                var value = param.pnl?.toString()
                val cur = AvailableCurrenciesDataManager.getInstance().currency
                if (cur != null) {
                    value = value?.let { "$value ${cur}" }
                } else {
                    registerCurrencyCallback()
                }
                BaseUIUtil.toDisplayText(value).toString()
            }
            OrderConditionType.FEE_RATE -> {
                BaseUIUtil.toDisplayText(NumberUtils.toStringOrNull(param.feeRate)?.let { pattern -> "$pattern${OrderConditionType.FEE_RATE.inputCellUnitString()}" })
                    .toString()
            }
            else -> ""
        }
        // The leading part depends on the type. Margin cushion, date-time and daily P&L use the
        // type's header alone. Last price uses market data plus the trigger method's name, and the
        // other contract-based types use market data plus the header.
        var conditionState = ""

        val header = oType.conditionCellItemHeader()
        conditionState = when (oType) {
            OrderConditionType.MARGIN_CUSHION -> header
            // toggleRecordSubscription returns null until the record has market data. The leading
            // part is then empty and the sentence starts with a space and the operator; the
            // subscription left in place causes a rebuild when data arrives.
            OrderConditionType.CHANGE_PERCENT -> toggleRecordSubscription(param.conid)?.let { "$it $header" } ?: ""
            OrderConditionType.LAST_PRICE -> toggleRecordSubscription(param.conid)?.let { "$it ${
                PriceTriggerMethod.fromCode(param.triggerMethod).displayName
            }" } ?: ""
            OrderConditionType.SHORTABLE_SHARES -> toggleRecordSubscription(param.conid)?.let { "$it $header" } ?: ""
            OrderConditionType.DATE_TIME -> header
            OrderConditionType.VOLUME -> toggleRecordSubscription(param.conid)?.let { "$it $header" } ?: ""
            OrderConditionType.DAILY_PNL -> header
            OrderConditionType.FEE_RATE -> toggleRecordSubscription(param.conid)?.let { "$it $header" } ?: ""
            else -> ""
        }
        // toDisplayOperator maps null to an empty string, so a missing operator leaves two spaces
        // between the leading part and the value.
        conditionState += " ${toDisplayOperator(param.operator)}"
        conditionState += " $valueText"
        return conditionState
    }

    /**
     * Shows or hides the whole row and reports it to the holder. The holder also hears true when
     * the row is hidden only by the isOvernightSupported check, which lets it tell that case apart
     * from unsupported conditions.
     */
    fun updateRowVisibility(newValue: OrderRulesResponse?) {
        val availableConditions =
            newValue?.rulesJson?.let {
                JsonUtils.fromJson<AvailableConditionList?>(
                    it,
                    AvailableConditionList::class.java
                )
            }

        // No conditions means null or empty JSON, or a payload whose list is empty. JSON that
        // parses to a null payload does not count as empty here.
        val isEmpty = StringUtils.isNullOrEmpty( getConditionsJson() ) || (
                getConditionsJson()?.let {
                    JsonUtils.fromJson(
                        it,
                        ConditionsPayload::class.java
                    )
                }?.details?.conditionList?.isEmpty() == true )

        // Starts as whether the rules offer at least one condition type. This value stands only
        // when there is no holder and the mode is ORDER_ENTRY; every other path overwrites it.
        var result = !LogUtils.isEmpty(availableConditions?.conditions)
        // true when the row is hidden only because of the order entry mode
        var hiddenByMode = false
        if (dataHolder != null) {
            val orderTypeState = dataHolder.orderTypeState
            // With a holder, the row needs an order type state that supports conditions or already
            // has some, plus a non-empty list of available conditions from the rules.
            if (orderTypeState != null && (orderTypeState.hasConditions() || !isEmpty)
                && availableConditions != null && !LogUtils.isEmpty(availableConditions.conditions)) {
                // New orders, and existing orders that already carry conditions, are shown unless
                // isOvernightSupported is true, which hides the row by mode. An existing order
                // without conditions is hidden.
                if (dataHolder.isNewOrder() || !isEmpty) {
                    if (dataHolder.isOvernightSupported()) {
                        logger.log("Hide Conditions Row: OE mode \"${
                            if ( dataHolder.isOvernightSupported() ) "simple" else "complex" }\"", true)
                        result = false
                        hiddenByMode = true
                    } else {
                        result = true
                    }
                } else {
                    logger.log("Hide Conditions Row: pending order and conditions are missing", true)
                    result = false
                }
            } else {
                logger.log("Hide Conditions Row: ${orderTypeState}, supporting state: ${availableConditions?.conditions ?: "Conditions aren't supported"}", true)
                result = false
            }
        } else if ( displayMode == DisplayMode.ORDER_PREVIEW ) {
            result = if (result) {
                !LogUtils.isEmpty(getConditionsJson()?.let {
                    JsonUtils.fromJson(
                        it,
                        ConditionsPayload::class.java
                    )
                }?.details?.conditionList)
            } else false
        }

        BaseUIUtil.setVisibleOrGone(rowView, result)

        dataHolder?.onVisibilityChanged(result || hiddenByMode)
    }

    /**
     * Passing true shows the conditions panel and hides the add panel; false does the reverse.
     */
    fun setAddEditVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGone(addPanel, !visible)
        BaseUIUtil.setVisibleOrGone(conditionsPanel, visible)
    }


    /**
     * True only when the conditions panel exists and is currently visible.
     */
    val isAddEditVisible: Boolean
        get() = conditionsPanel != null && conditionsPanel.visibility == View.VISIBLE

    fun reload() {
        refreshRows()
    }

    /**
     * Refreshes the intro badges, then reruns the rules-change path with the holder's rules. That
     * path stores them as lastResponse, recomputes visibility and rebuilds the rows; with no
     * holder it runs with null.
     */
    override fun refreshRows() {
        rowViews.forEach{ with ( BadgeVisibilityFunction ) { it.setBadgeVisible() } }
        onOrderRulesChanged(dataHolder?.rulesResponse)
    }

    /**
     * Delegates to isRowHidden, so the value must be a String or null.
     */
    override fun accepts(obj: Any?): Boolean {
        return isRowHidden(obj as String?)
    }

    /**
     * Rebuilds from the holder's rules, or from lastResponse without a holder, then notifies value
     * listeners. As a result, every rebuild triggered by a record, currency or rules callback also
     * fires a value change.
     */
    fun refreshRowUi() {
        rebuildConditionRows(
            if (dataHolder != null) dataHolder.rulesResponse else lastResponse
        )
        notifyValueChanged()
    }

    /** Rebuilds the condition rows. */
    private fun rebuildConditionRows(response: OrderRulesResponse?) {
        // The container is cleared and the buttons are updated even when the row is gone, so a
        // hidden row keeps no stale condition views.
        conditionsContainer.removeAllViews()
        val payload =
            getConditionsJson()?.let {
                JsonUtils.fromJson<ConditionsPayload>(
                    it,
                    ConditionsPayload::class.java
                )
            }
        updateSummary(payload)
        if (rowView.visibility == View.GONE) {
            return
        }
        payload?.let { bindConditions(it, response) }
    }

    /**
     * Fills the summary, the outside-trading-hours line and the grouped condition list. It then
     * starts order-rules requests for the contracts that describeCondition flagged.
     */
    fun bindConditions(payload: ConditionsPayload, response: OrderRulesResponse?) {
        summaryText.setText(if (payload.details.isCancelOrder) StringIds.conditions_cancel_order else StringIds.conditions_submit_order)
        val allowed = ResourceStrings.getString(if (payload.details.allowOutsideTradingHours) StringIds.conditions_allowed else StringIds.conditions_not_allowed)
        val allowString = String.format(ResourceStrings.getString(StringIds.conditions_outside_rth), allowed)
        descriptionText.text = SpannableStringBuilder(allowString).apply {
            // The label colour covers everything before the final allowed or not-allowed word, and
            // the value colour covers that word. This relies on the formatted string ending with
            // it.
            setSpan(ForegroundColorSpan(BaseUIUtil.getColor(conditionsContainer.context, ColorIds.conditions_label)), 0, length - allowed.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(BaseUIUtil.getColor(conditionsContainer.context, ColorIds.conditions_value)), length - allowed.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val inflater = LayoutInflater.from(conditionsContainer.context)
        // Running item number shared with appendConditionRow through a Ref, so that function can
        // reset it at each new group and advance it per row.
        val itemNumberCntr = Ref.IntRef().apply { element = 1 }
        val availableConditions = response?.rulesJson?.let {
            JsonUtils.fromJson<AvailableConditionList?>(it, AvailableConditionList::class.java)
        }
        var conditionGroup: ViewGroup? = null
        // Conditions not placed into an and-group during the main pass; they are rendered
        // afterwards as one or-joined group.
        val trailingOrConditions = mutableListOf<OrderCondition>()

        // Traced for A (no operator), B (and), C (or), D (or), E (or), F (and). A is followed by
        // an and, so it opens group 1 as item 1 and B joins as item 2. C and D are not followed by
        // an and, so they are deferred. E opens group 2 with F as item 2. The deferred C then
        // opens group 3, and D joins it as item 2 prefixed with or.
        payload.details.conditionList.forEachIndexed { index, condition ->
            when {
                "and".equals(condition.logicalOperator, ignoreCase = true) -> appendConditionRow(
                    conditionGroup, this, inflater, itemNumberCntr, availableConditions, condition, false
                ).let { conditionGroup = it }
                condition.logicalOperator == null || "or".equals(condition.logicalOperator, ignoreCase = true) ->
                    if (payload.details.conditionList.size >= index + 2 && "and".equals(payload.details.conditionList[index + 1].logicalOperator, ignoreCase = true)) {
                        appendConditionRow(conditionGroup, this, inflater, itemNumberCntr, availableConditions, condition, false).let { conditionGroup = it }
                    } else { trailingOrConditions.add(condition) }
                else -> trailingOrConditions.add(condition)
            }
        }
        // The first deferred condition passes soloOr false, so a null or or operator opens a new
        // group. The rest pass true and join that group, numbered on from it.
        trailingOrConditions.forEachIndexed { index, condition ->
            appendConditionRow(
                conditionGroup, this, inflater, itemNumberCntr, availableConditions, condition,
                index != 0
            ).let { conditionGroup = it }
        }

        // Placeholders become in-flight markers before the request is sent, so later rebuilds do
        // not request the same contract again. Replacing the value of an existing key is not a
        // structural change, so the LinkedHashMap iteration continues.
        pendingRules.forEach { entry ->
            if (entry.value is EmptyOrderHandler) {
                pendingRules[entry.key] = EmptyOrderMarker()
                Control.getInstance()
                    .sendOrderWithJson(entry.key, 'B', null, object : OrderRulesCallback2 {
                        // Both outcomes update the map on the main thread and rebuild only when
                        // refreshIfAllLoaded finds no request still in flight. A failure leaves
                        // the raw price as the displayed value.
                        override fun onSuccess(success: OrderRulesResponse) {
                            BaseTwsPlatform.runOnMain {
                                pendingRules[entry.key] = LoadedOrderRules(success)
                                refreshIfAllLoaded()
                            }
                        }

                        override fun onError(error: String?) {
                            BaseTwsPlatform.runOnMain {
                                pendingRules[entry.key] = FailedOrderRules()
                                refreshIfAllLoaded()
                                logger.err("Failed to get OrderRules for conidEx: " + entry.key + ", error: " + error)
                            }
                        }
                    })
            }
        }
    }

    fun clearSubscriptions() {
        unsubscribeRecords()
    }

    /** Subscribe or unsubscribe to record, return instant market data if loaded. */
    fun toggleRecordSubscription(conidExchange: String?): String? {
        // Non-empty formatted market data is returned and the listener is detached, since the text
        // is already available. Otherwise the listener is attached so the next update rebuilds the
        // rows, and null is returned; a null key returns null without subscribing.
        conidExchange?.let {
            val rec = Control.getInstance().getRecord(it)
            var description: String? = null
            DeviceUtils.MarketDataFormatter.format(rec).let { value ->
                if (value.isNotEmpty()) {
                    description = value
                    rec.removeListener(recordListener)
                    subscribedRecords.remove(rec)
                } else {
                    rec.addListener(recordListener)
                    subscribedRecords.add(rec)
                }
            }
            return description
        }
        return null
    }

    /**
     * Keeps the rule order types that allow conditions plus conditional cancel for cancel
     * conditions, or conditional size for submit conditions, and drops types without a display
     * name. A generic cancel or submit label is appended when the rules support conditional
     * cancel. Without rules the list is empty.
     */
    fun getOrderTypeNames(cancelOrder: Boolean): List<String?> {
        dataHolder?.rulesResponse?.let { response ->
            return response.getOrderTypes(true)
                .filter { it.hasConditions() && ((cancelOrder && it.hasCondCancel() || !cancelOrder && it.hasCondSize())) }
                .mapNotNull { it.orderTypeToken?.displayName }
                .toMutableList<String?>().also { list ->
                    if (response.hasCondCancel()) {
                        list.add(ResourceStrings.getString(if (cancelOrder) StringIds.conditions_cancel_order_type else StringIds.conditions_submit_order_type))
                    }
                }
        } ?: return emptyList<String?>()
    }

    /**
     * Returns true whenever a holder exists and isOrderPlaced is false. For a payload with
     * conditions, it returns whether the order type state supports that kind: conditional cancel
     * for cancel payloads, conditional size otherwise, and false with no state or no condition
     * support. Null, unparsable or empty payloads fall through to the base class's accepts.
     */
    fun isRowHidden(state: String?): Boolean {
        if ( dataHolder != null && !dataHolder.isOrderPlaced() ) {
            return true
        }
        val orderState = dataHolder?.orderTypeState
        if (state != null) {
            val payload = JsonUtils.fromJson<ConditionsPayload>(
                state,
                ConditionsPayload::class.java
            )
            if (payload != null && payload.details.conditionList.isNotEmpty()) {
                return if (orderState != null && orderState.hasConditions()) {
                    if (payload.details.isCancelOrder) orderState.hasCondCancel() else orderState.hasCondSize()
                } else false
            }
        }
        return super.accepts(state)
    }

    /**
     * Saving null clears the value and rebuilds the row if conditions were stored; the record
     * listeners are then detached.
     */
    fun resetConditions() {
        saveConditions(null)
        clearSubscriptions()
    }

    /**
     * Adds the callback only once, and nothing in this class removes it. On success the rows are
     * rebuilt, so daily P&L values pick up the currency.
     */
    fun registerCurrencyCallback() {
        if (currencyCallback == null) {
            val callback1 = object : AvailableCurrencyCallback<String?> {
                override fun onError(error: String?) {
                    logger.err("AvailableCurrencyCallback failed: $error")
                }

                override fun onSuccess(currencies: MutableList<String?>?) {
                    onCurrenciesLoaded(currencies)
                }

                private fun onCurrenciesLoaded(currencies: MutableList<String?>?) {
                    BaseTwsPlatform.runOnMain { refreshRowUi() }
                }
            }
            currencyCallback = callback1
            AvailableCurrenciesDataManager.getInstance().addCallback(callback1)
        }
    }

    /**
     * Add and remove appear only for new orders: remove when conditions exist, add when none do.
     * Edit needs conditions, a holder that is not sending, and an order type that supports
     * conditions, so it stays hidden without a holder.
     */
    private fun updateSummary(payload: ConditionsPayload?) {
        val isEmpty = LogUtils.isEmpty(payload?.details?.conditionList)

        val isNew = dataHolder?.isNewOrder() ?: false
        BaseUIUtil.setVisibleOrGone(removeButton,  !isEmpty && isNew )
        BaseUIUtil.setVisibleOrGone(addButton,  isEmpty && isNew )

        with( dataHolder?.orderTypeState ) {
            BaseUIUtil.setVisibleOrGone(editButton, !isEmpty && dataHolder?.isSending() == false && this?.hasConditions() == true)
        }

        BaseUIUtil.setVisibleOrGone(summaryContainer, !isEmpty)

        // Having conditions switches to the conditions panel. An empty payload does not switch
        // back here; saveConditions does that for new orders.
        if (!isEmpty) {
            setAddEditVisible(true)
        }
    }

    private fun onEditIfVisible() {
        if (editButton?.visibility == View.VISIBLE) {
            startOrderConditionsScreen()
        }
    }

    private fun refreshIfAllLoaded() {
        // Rebuilds only when no request is still in flight; an empty map counts as fully loaded.
        if (!pendingRules.isEmpty() && pendingRules.any { it.value is EmptyOrderMarker }) {
            return
        }
        refreshRowUi()
    }

    private fun unsubscribeRecords() {
        if (!subscribedRecords.isEmpty()) {
            subscribedRecords.forEach({ it.removeListener(recordListener) })
            subscribedRecords.clear()
        }
    }

    /** Save conditions string in Model, fire value listener event, set add/edit button visibility. */
    private fun saveConditions(json: String?) {
        // Telemetry is logged on every call, including when the JSON is unchanged.
        OrderEntryTelemetryManager.getInstance().logCondition(json)

        // Only a real change updates the value, notifies the listener with the old and new JSON,
        // recomputes visibility and rebuilds. Equal JSON skips all of that.
        if (!StringUtils.equalsStrings(json, getConditionsJson())) {
            val old = getConditionsJson()
            value = json
            listener.onConditionsChanged(old, getConditionsJson())
            updateRowVisibility(if (dataHolder != null) dataHolder.rulesResponse else lastResponse)
            refreshRowUi()
        }

        // For new orders, the panel follows the stored JSON. The conditions panel shows when the
        // payload has at least one condition, and the add panel shows otherwise, including for
        // unparsable JSON.
        dataHolder?.takeIf { it.isNewOrder() }?.apply {
            val logs = getConditionsJson()
            val list = logs?.let { JsonUtils.fromJson(it, ConditionsPayload::class.java)?.details?.conditionList }
            (logs?.isNotEmpty() == true && list?.isNotEmpty() == true).let { setAddEditVisible(it) }
        }
    }

    /**
     * Entry point for new rules. It stores them as lastResponse before the visibility check and
     * the rebuild read them.
     */
    fun onOrderRulesChanged(rulesResponse: OrderRulesResponse?) {
        lastResponse = rulesResponse
        updateRowVisibility(rulesResponse)
        refreshRowUi()
    }

    /**
     * Shows >= and <= as the single signs ≥ and ≤ and turns null into an empty string. Any other
     * operator passes through unchanged, so ">" stays ">".
     */
    private fun toDisplayOperator(operator: String?): String? {
        var operator = operator
        if (">=" == operator) {
            operator = "\u2265"
        } else if ("<=" == operator) {
            operator = "\u2264"
        } else if (operator == null) {
            operator = ""
        }
        return operator
    }

    /**
     * ORDER_ENTRY shows the entry section. ORDER_PREVIEW removes the summary padding and, without
     * a holder, shows the row only for stored conditions.
     */
    enum class DisplayMode {
        ORDER_ENTRY, ORDER_PREVIEW
    }

    /**
     * Order type and side changes are handled on top of the rule types the base class supports.
     */
    override fun supportsRuleType(type: OrderRulesType?) = when(type) {
        OrderRulesType.ORDER_TYPE_CHANGE,
        OrderRulesType.SIDE_CHANGE -> true
        else -> super.supportsRuleType(type)
    }

    /**
     * Function object whose extension shows a badge view only while the conditional-orders intro
     * allows its badge. A null view is passed to the utility as is.
     */
    object BadgeVisibilityFunction : (View?) -> Unit {
        fun View?.setBadgeVisible() {
            BaseUIUtil.setVisibleOrGone(this, OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown())
        }

        override fun invoke(p1: View?) { p1.setBadgeVisible() }
    }

    companion object {

        /**
         * Adds one condition row. When soloOr is false and the operator is null or or, it adds a
         * separator if a group already exists, opens a new group and resets numbering to 1. Later
         * rows in a group get the and/or word as a prefix, and read-only controllers italicize the
         * text. A null description adds nothing and keeps the counter; with no group the row is
         * inflated but not attached. Returns the group later rows should join.
         */
        private  fun appendConditionRow(conditionGroup: ViewGroup?, controller: OrderConditionsController, inflater: LayoutInflater, itemNumberCntr: Ref.IntRef, availableConditions: AvailableConditionList?, condition: OrderCondition, soloOr: Boolean) : ViewGroup? {
            var conditionGroup1 = conditionGroup
            if (!soloOr && (condition.logicalOperator == null || LogUtils.equalsIgnoreCaseNullable("or", condition.logicalOperator))) {
                if (conditionGroup1 != null) {
                    controller.conditionsContainer.addView(inflater.inflate(LayoutIds.order_condition_separator, null))
                }

                conditionGroup1 = inflater.inflate(LayoutIds.order_condition_group, null) as ViewGroup
                controller.conditionsContainer.addView(conditionGroup1)

                itemNumberCntr.element = 1
            }
            controller.describeCondition(condition, availableConditions)?.let { sntnc ->
                val view = inflater.inflate(LayoutIds.order_condition_item, null)
                val num = view.findViewById<TextView>(ViewIds.condition_number)
                num.text = "${itemNumberCntr.element}. "

                val display = StringBuilder("")
                if ( itemNumberCntr.element != 1 ) {
                    display.append(ResourceStrings.getString(if ( LogUtils.equalsIgnoreCaseNullable("and", condition.logicalOperator) ) StringIds.condition_and else StringIds.condition_or)).append(" ")
                }
                val string = display.append(sntnc)
                itemNumberCntr.element++
                view.findViewById<TextView>(ViewIds.condition_text).apply {
                    if (controller.isReadOnly()) {
                        text = SpannableStringBuilder(string).apply {
                            setSpan( StyleSpan(Typeface.ITALIC), 0, string.length, 0 )
                        }
                    } else {
                        text = string
                    }
                }
                conditionGroup1?.addView(view)
            }

            return conditionGroup1
        }
    }
}
