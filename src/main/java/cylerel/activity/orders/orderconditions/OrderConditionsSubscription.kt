/*
 * Backs an order conditions editor screen: it parses the allowed condition types and any saved
 * conditions from the request, holds them as groups joined by OR whose conditions are joined by
 * AND, and publishes a flat row list plus one-shot UI events through a MutableStateFlow.
 * Construction starts the TimeZoneResolver, and nothing else is built until onTimeZoneResolved
 * supplies the time zone and loadConditions creates the trackers, header, toggles and groups. Each
 * adapter callback finds its item through cellsByRefId, edits groups in place and re-emits
 * buildItems(). Market data trackers follow onSubscribe and onUnsubscribe, and buildMessage turns
 * the groups back into a ConditionsPayload that hasChanges compares with the snapshot taken at
 * load.
 */
package cylerel.activity.orders.orderconditions

import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import strings.ResourceStrings
import utils.JsonUtils
import core.Logger
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID

/**
 * Receives row callbacks from the list adapter, list refresh requests and the time zone result
 * through its three listener interfaces, and all of them work on the same groups, cellsByRefId and
 * stateFlow.
 */
class OrderConditionsSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: ConditionsEditorRequest
) : StatefulSubscriptionActivity(key), OrderConditionsAdapter.AdapterListener, ConditionListUpdateListener,
    TimeZoneResolver.TimeZoneListener {

    val logger: Logger = Logger("OrderConditionsSubscription")

    /**
     * Maps a ref id to its ConditionItemRef for every condition cell, AND toggle and trailing OR
     * toggle, so callbacks that carry only an id can find and replace the item; a condition's ref
     * id is its conditionId. Both create paths register the ids of each pair they build, and
     * removeConditionCell unregisters them.
     */
    private val cellsByRefId = mutableMapOf<String, ConditionItemRef>()

    /**
     * Parsed while the object is constructed; a null parse result throws, so no subscription
     * exists without it. Its order is the order of every choice list built by createPlaceholders.
     */
    private val availableConditionList: AvailableConditionList =
        JsonUtils.fromJson(params.availableConditionsJson, AvailableConditionList::class.java)
            ?: throw RuntimeException("AvailableConditionList must be provided")

    // for simpler, faster mappings
    private val availableConditionsById =
        availableConditionList.conditions.associateBy { it.conditionKey }.toMutableMap()

    // will help track added conditions
    private val groups = mutableListOf<ConditionGroup>()

    // placeholders shown instead of condition cells that are not ready yet, keyed by the cell's ref id
    private val marketDataPlaceholders = mutableMapOf<String, PlaceholderItem>()

    /**
     * Listed under LAST_PRICE, VOLUME and SHORTABLE_SHARES, where a ConditionCellTracker also
     * forwards to it, and read by ConditionGroup.buildRows to decide whether a cell's initial
     * value has arrived.
     */
    private val marketDataInitialValueSource = InitialValuePrefiller(this)
    /**
     * Listed directly under LAST_PRICE and also passed as a forwarding target of that type's
     * ConditionCellTracker.
     */
    private val valueHandler = TriggerMethodManager(this)
    /**
     * Resolves the time zone for params.conid and calls onTimeZoneResolved on this object, which
     * starts the actual loading.
     */
    private val marketDataHelper = TimeZoneResolver(params.conid, this)
    /**
     * Saved conditions to edit; when conditionsJson is null or parses to null,
     * ConditionsPayload.empty() is used, so the editor opens with whatever that empty payload
     * holds.
     */
    private val settings: OrderConditionDetails = (params.conditionsJson?.let {
        JsonUtils.fromJson(it, ConditionsPayload::class.java)
    } ?: ConditionsPayload.empty()).orderConditionDetails

    /**
     * Starts not ready with an empty list. The event fields act as one-shot signals: a method sets
     * one through copy to emit it, and the matching dismiss method clears it. startedWithEmptyList
     * reflects the saved list before unknown types are filtered out.
     */
    private val stateFlow = MutableStateFlow(
        OrderConditionsViewState(
            contractConidEx = params.conid,
            hasConditionCells = false,
            list = emptyList(),
            useListAnimations = params.orderActionFlag,
            isModifyMode = params.isModify,
            startedWithEmptyList = settings.conditionList.isEmpty(),
            isScreenReadyToDisplay = false,
            attemptToAddConditionOverMaxLimitEvent = null,
            showPriceTriggerSelectorEvent = null,
            showDatePickerEvent = null,
            showTimePickerEvent = null,
            showContractSearchEvent = null,
            showDiscardConditionDialogEvent = null,
            closeSoftKeyboardEvent = null,
            showNotAllCellsFilledErrorEvent = null,
            showStandaloneLteTimeConditionErrorEvent = null,
            showSelectedDateTimeOccurInThePastErrorEvent = null
        )
    )

    /**
     * Assigned only in loadConditions; this and the other lateinit fields below are read by most
     * callbacks, so those callbacks may run only after onTimeZoneResolved.
     */
    private lateinit var orderConditionTypeToMarketDataManagerMap: Map<OrderConditionType, List<ConditionCellObserver>>
    private lateinit var orderConditionsHeaderItem: ConditionHeaderItem
    /**
     * Set only when conditional cancellation is not allowed; buildItems skips it when null and in
     * modify mode.
     */
    private var cannotCancelBanner: OrderConditionsInfoBanner? = null
    private lateinit var modificationDisclaimerItem: ModificationDisclaimerItem
    private lateinit var allowExtHoursItem: AllowExtHoursItem
    /**
     * Set only when extended hours are not allowed outside modify mode; buildItems shows it only
     * while the extended hours toggle is on.
     */
    private var extHoursInfoBanner: OrderConditionsInfoBanner? = null
    private lateinit var gfisItem: GfisItem
    /**
     * Top-level choices shown after all groups; their items have a null groupId, so picking one
     * makes addCondition start a new group. Non-null when there are no groups or while an OR is
     * pending, null otherwise.
     */
    private var placeholderItems: List<AvailableConditionItem>? = null
    /**
     * Number of condition cells across all groups. The AND and OR clicks refuse to open a new slot
     * at 10, and buildItems uses zero versus non-zero to choose the footer rows.
     */
    private var conditionCount = 0
    /**
     * Payload built right after loading; hasChanges compares the current buildMessage() result
     * with it.
     */
    private lateinit var orderConditionsMessageBeforeModification: ConditionsPayload
    private lateinit var asyncInitialParams: OrderConditionsAsyncParams
    /**
     * Whether market data is wanted; lets loadConditions start the trackers when onSubscribe ran
     * before the tracker map existed.
     */
    private var started = false

    companion object {}

    /**
     * Only the resolver starts here; the lateinit state is filled once it reports back.
     */
    init {
        marketDataHelper.start()
    }

    /**
     * Closes a pending AND: finds the first group with open placeholders, drops them and
     * deactivates the AND toggle at the end of that group's cells, then stops, so at most one
     * group changes per call. The last cell is the toggle of the group's last condition, because
     * cells are appended in condition and toggle pairs.
     */
    fun clearLastPendingOr() {
        for (group in groups) {
            // Groups with no open placeholders have nothing pending.
            group.placeholders ?: continue
            group.placeholders = null
            // deselect the AND on the group's last condition
            group.cells[group.cells.size - 1].item =
                (group.cells[group.cells.size - 1].item as AndOrItem).copy(
                    isActive = false
                )
            return
        }
    }

    /**
     * Builds a condition cell and its AND toggle for groupId, registers both in cellsByRefId,
     * starts tracking the cell and returns them in that order for the caller to add to a group.
     * The parameter comes from suggestedParam converted with the resolved time zone, or else the
     * type's default, with requiredContract applied on top. Needs asyncInitialParams and the
     * tracker map, so it may run only after onTimeZoneResolved.
     */
    fun createConditionCells(
        groupId: String,
        conditionType: OrderConditionType,
        suggestedParam: ConditionParam? = null,
        requiredContract: ContractSelection? = null,
    ): MutableList<ConditionItemRef> {

        val defaultParam = suggestedParam?.let {
            UiConditionParam.fromConditionParam(it, asyncInitialParams.timeZoneId)
        } ?: conditionType.getInitialUIOrderConditionParam(asyncInitialParams.timeZoneId)
        requiredContract?.applyTo(defaultParam)
        // Ref id of the cell; it is also the key in cellsByRefId and marketDataPlaceholders, while
        // the item id below is a separate UUID.
        val conditionId = UUID.randomUUID().toString()

        val conditionCell = ConditionItemRef(
            conditionId,
            ConditionCellItem(
                id = UUID.randomUUID().toString(),
                conditionId = conditionId,
                groupId = groupId,
                triggerMethodVisible = stateFlow.value.isModifyMode,
                showError = false,
                conditionType = conditionType,
                inputValue = conditionType.getInputCellValue(defaultParam),
                orderConditionUIParam = defaultParam,
                marketDataParam = OrderConditionMarketDataParam()
            )
        )

        // New AND toggles start inactive; they become active when the user chooses AND on this
        // condition or when a loaded condition is joined with "and".
        val andorId = UUID.randomUUID().toString()
        val andOrToggle = ConditionItemRef(
            andorId, AndOrItem(
                id = UUID.randomUUID().toString(),
                itemRefId = andorId,
                isAndItem = true,
                isActive = false,
                groupId = groupId,
                andState = stateFlow.value.isModifyMode
            )
        )

        // now we initiate monitoring on the value
        orderConditionTypeToMarketDataManagerMap[conditionType]?.forEach {
            // Every tracker listed for the type starts watching the cell; a type with no entry in
            // the map, such as DATE_TIME, gets no tracking.
            it.track(conditionCell)
        }

        cellsByRefId[conditionId] = conditionCell
        cellsByRefId[andorId] = andOrToggle

        return mutableListOf(conditionCell, andOrToggle)
    }

    /**
     * Returns one choice per available condition, in list order, with the first and last flagged;
     * a null groupId means the choice starts a new group, a group id means it is ANDed into that
     * group. Ids are fresh UUIDs on each call, so ids from an earlier list no longer resolve in
     * findPlaceholderById.
     */
    fun createPlaceholders(groupId: String?): List<AvailableConditionItem> {
        return availableConditionList.conditions.mapIndexed { index, item ->
            AvailableConditionItem(
                UUID.randomUUID().toString(),
                groupId,
                OrderConditionType.fromKey(item.conditionKey),
                index == 0,
                index == availableConditionList.conditions.size - 1,
                null
            )
        }
    }

    /**
     * Handles a picked choice. A type that needs a contract search and has no contract only raises
     * showContractSearchEvent, carrying the type key and its secTypeRestrictionList, and adds
     * nothing, so the condition is added on a later call that brings a contract. A choice with a
     * groupId is ANDed onto that group; one without starts a new group at the end of groups.
     */
    override fun addCondition(
        availableCondition: AvailableConditionItem,
        requiredContract: ContractSelection?
    ) {
        if (availableCondition.orderConditionType.toolSearchRequired() && requiredContract == null) {
            // Raised only while no search event is pending, so repeated picks don't stack
            // searches.
            if (stateFlow.value.showContractSearchEvent == null) {
                stateFlow.value = stateFlow.value.copy(
                    showContractSearchEvent = ConditionTypeData(
                        availableCondition.id,
                        availableCondition.orderConditionType.key,
                        availableConditionsById[availableCondition.orderConditionType.key]?.secTypeRestrictionList
                    )
                )
            }
            return
        }

        if (availableCondition.groupId != null) {
            // An unknown group id ends the call before conditionCount changes.
            val group =
                groups.firstOrNull { it.id == availableCondition.groupId } ?: return
            // Closing the group's placeholders ends the pending AND; the toggle that opened them
            // stays active.
            group.placeholders = null
            // Unlike createConditionCells, no suggested param is used here, only the type default
            // plus requiredContract.
            val initialParam = availableCondition.orderConditionType.getInitialUIOrderConditionParam(
                asyncInitialParams.timeZoneId
            )
            requiredContract?.applyTo(initialParam)

            val conditionId = UUID.randomUUID().toString()
            val conditionCell = ConditionItemRef(
                conditionId,
                ConditionCellItem(
                    id = UUID.randomUUID().toString(),
                    conditionId = conditionId,
                    groupId = group.id,
                    triggerMethodVisible = stateFlow.value.isModifyMode,
                    showError = false,
                    conditionType = availableCondition.orderConditionType,
                    inputValue = availableCondition.orderConditionType.getInputCellValue(initialParam),
                    orderConditionUIParam = initialParam,
                    marketDataParam = OrderConditionMarketDataParam()
                )
            )
            val andorId = UUID.randomUUID().toString()
            val andOrCell = ConditionItemRef(
                andorId, AndOrItem(
                    id = UUID.randomUUID().toString(),
                    itemRefId = andorId,
                    isAndItem = true,
                    isActive = false,
                    groupId = group.id,
                    andState = stateFlow.value.isModifyMode
                )
            )
            // Appended at the end, so the new condition becomes the group's last and its toggle
            // the group's last cell.
            group.cells.addAll(listOf(conditionCell, andOrCell))

            cellsByRefId[conditionId] = conditionCell
            cellsByRefId[andorId] = andOrCell

            // now we initiate monitoring on the value
            orderConditionTypeToMarketDataManagerMap[availableCondition.orderConditionType]?.forEach {
                it.track(conditionCell)
            }

        } else {
            // The new group goes after all existing groups and the pending OR's top-level choices
            // are removed; the trailing OR that the OR click activated stays active.
            val group =
                createGroup(
                    availableCondition.orderConditionType,
                    requiredContract = requiredContract
                )
            groups.add(group)
            placeholderItems = null
        }

        // Reached on both add paths but not on the contract search path or for an unknown group.
        conditionCount++
        stateFlow.value = stateFlow.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItems()
        )
    }


    /**
     * Builds a group holding one condition from createConditionCells, framed by a top and bottom
     * edge and followed by an inactive OR toggle. It doesn't add the group to groups; callers do
     * that, which also decides where the group sits.
     */
    fun createGroup(
        conditionType: OrderConditionType,
        suggestedParam: ConditionParam? = null,
        requiredContract: ContractSelection? = null
    ): ConditionGroup {
        val groupId = UUID.randomUUID().toString()
        val trailingOrId = UUID.randomUUID().toString()

        val trailingOrCell = ConditionItemRef(
            trailingOrId, AndOrItem(
                id = UUID.randomUUID().toString(),
                itemRefId = trailingOrId,
                isAndItem = false,
                isActive = false,
                groupId = groupId,
                andState = stateFlow.value.isModifyMode
            )
        )

        // Registered so onOrItemClicked can find the OR toggle by its ref id.
        cellsByRefId[trailingOrId] = trailingOrCell

        return ConditionGroup(
            topEdge = GroupVerticalEdgeItem(UUID.randomUUID().toString(), true),
            id = groupId,
            cells = createConditionCells(groupId, conditionType, suggestedParam, requiredContract),
            bottomEdge = GroupVerticalEdgeItem(UUID.randomUUID().toString(), false),
            placeholders = null,
            trailingOrCell = trailingOrCell
        )
    }

    /**
     * Looks in the top-level choices first, then in each group's open placeholders, and returns
     * the first match or null.
     */
    fun findPlaceholderById(id: String): AvailableConditionItem? {
        return placeholderItems?.firstNotNullOfOrNull {
            if (it.id == id) it else null
        }
            ?: groups.firstNotNullOfOrNull {
                it.placeholders?.firstNotNullOfOrNull {
                    if (it.id == id) it else null
                }
            }
    }

    //--------------------------------------------
    // ADAPTER CALLBACKS FROM LIST -> BACK TO SUBS
    //--------------------------------------------

    override fun onAndItemClicked(itemRefId: String) {
        // itemRefId is the ref id of an AND toggle; ids of other item kinds give null here and are
        // only logged.
        val andCell =
            (cellsByRefId[itemRefId])?.item as? AndOrItem
        if (andCell == null) {
            logger.err("Could not find condition cell ref in onAndItemClicked."); return
        }

        // Ten conditions is the limit: at 10 only attemptToAddConditionOverMaxLimitEvent is
        // emitted and nothing else changes.
        if (conditionCount == 10) {
            stateFlow.value = stateFlow.value.copy(
                attemptToAddConditionOverMaxLimitEvent = OrItemState()
            )
            return
        }


        val parentGroup = groups.firstOrNull {
            it.id == andCell.groupId
        } ?: return

        parentGroup.cells.apply {
            // Item ids are unique UUIDs, so this finds the clicked toggle's position, and its item
            // is replaced with an active copy.
            val indexOfBottomMost = indexOfLast { it.item.id == andCell.id }
            this[indexOfBottomMost].item = andCell.copy(isActive = true)
        }

        // Runs before this group's placeholders are set below, so any other pending AND is closed
        // while this group's new choices survive.
        clearLastPendingOr()

        parentGroup.placeholders =
            createPlaceholders(parentGroup.id)
        // A pending OR and a pending AND don't coexist: opening an AND drops the top-level choices
        // and deactivates the last group's trailing OR.
        if (placeholderItems != null) {
            placeholderItems = null
            // deactivate pending OR on the last group
            groups.last().trailingOrCell?.apply {
                this.item =
                    (item as AndOrItem).copy(
                        isActive = false
                    )
            }
        }

        stateFlow.value = stateFlow.value.copy(
            list = buildItems()
        )
    }

    /**
     * cellRefId is a condition cell's ref id, which equals its conditionId. With showConfirmation
     * only the discard dialog event is emitted; the cell is removed only on a call with
     * showConfirmation false.
     */
    override fun removeConditionCell(cellRefId: String, showConfirmation: Boolean) {
        val conditionCell =
            (cellsByRefId[cellRefId])?.item as? ConditionCellItem
        if (conditionCell == null) {
            logger.err("Could not find condition cell ref in onRemoveConditionCell.");
            return
        }

        if (showConfirmation) {
            stateFlow.value = stateFlow.value.copy(
                showDiscardConditionDialogEvent = ConditionItemHolder(conditionCell)
            )
            return
        }

        // An unknown group leaves state unchanged.
        val containingGroup = groups.firstOrNull { it.id == conditionCell.groupId } ?: return

        // if that was the only condition cell in this group, remove this group altogether
        if (containingGroup.cells.count { it.item.isConditionCell } == 1) {
            // One condition cell means this is the group's only condition, so the whole group
            // goes.
            val groupIndex = groups.indexOf(containingGroup)
            // Taken before removal, because when the last group goes the new last group's trailing
            // OR pointed at it.
            val isLastGroup = groups.size - 1 == groupIndex

            groups.removeAt(groupIndex)
            containingGroup.trailingOrCell?.let {
                cellsByRefId.remove(it.cellId)
            }
            // In a lone-condition group the second cell, when present, is that condition's AND
            // toggle; in modify mode it may have been pruned, and getOrNull then gives null.
            containingGroup.cells.getOrNull(1)?.let { cellsByRefId.remove(it.cellId) }
            // With no groups left the top-level choices come back so something can still be added.
            if (groups.isEmpty()) {
                placeholderItems = createPlaceholders(null)
            }
            // we have a pending or that needs to be canceled
            else if (isLastGroup) {
                // The new last group's OR led to the removed group, so it is deactivated and any
                // pending OR choices are dropped.
                groups.last().trailingOrCell?.let {
                    // deactivate pending OR on the new last group
                    it.item = (it.item as AndOrItem).copy(
                        isActive = false
                    )
                }
                placeholderItems = null
            }
        } else {
            // get the index of this cell within all cells of the group
            val indexFromBottom =
                containingGroup.cells.indexOfFirst { it.item.id == conditionCell.id }


            // True when the removed condition is the group's last, followed only by its toggle.
            // Example: cells [c1, a1, c2, a2] and c2 at 2: 2 == 4 - 2, so after c2 and a2 go, a1
            // at index 1 is deactivated and the group's open placeholders are dropped. Removing c1
            // at 0 instead leaves [c2, a2] with nothing to deactivate.
            val shouldRemoveOr =
                indexFromBottom == containingGroup.cells.size - 2
            containingGroup.cells.removeAt(indexFromBottom)
            // After the first removeAt, the condition's AND item has shifted into indexFromBottom.
            // Where that AND item was pruned, the AND before the condition is taken instead.
            val andIndex =
                if (indexFromBottom < containingGroup.cells.size) indexFromBottom else indexFromBottom - 1
            cellsByRefId.remove(containingGroup.cells[andIndex].cellId)

            // take out the AndOr associated with the deleted cell
            containingGroup.cells.removeAt(andIndex)

            // The index check keeps the lookup one position back from going negative.
            if (indexFromBottom > 0 && shouldRemoveOr) {
                // deselect the AND of the new last condition
                val newLastAnd = containingGroup.cells[indexFromBottom - 1]
                val positAndVal = containingGroup.cells[indexFromBottom - 1].item

                newLastAnd.item = (positAndVal as AndOrItem).copy(
                    isActive = false
                )
                // clear possible and placeholders
                containingGroup.placeholders = null
            }
        }

        // Shared tail of both removal paths: the count drops, trackers stop watching the cell, and
        // its ref and any market data placeholder are forgotten.
        conditionCount--
        // need to unregister condition from this cell tracker watchers
        orderConditionTypeToMarketDataManagerMap[conditionCell.conditionType]?.forEach {
            it.untrack(conditionCell)
        }
        cellsByRefId.remove(conditionCell.conditionId)
        marketDataPlaceholders.remove(cellRefId)
        stateFlow.value = stateFlow.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItems()
        )
    }

    /**
     * Emits a date picker request with the cell's current date and the contract's time zone, only
     * if none is pending; dismissDatePicker clears that gate. onDateSelected takes the same
     * cellRefId.
     */
    override fun showDatePicker(cellRefId: String) {
        val conditionCell =
            (cellsByRefId[cellRefId] as? ConditionItemRef)?.item as? ConditionCellItem
        if (conditionCell == null) {
            logger.err("Could not find condition cell ref in showDatePickerForItem.");
            return
        }

        if (stateFlow.value.showDatePickerEvent == null) {
            stateFlow.value = stateFlow.value.copy(
                showDatePickerEvent = ConditionDateRef(
                    cellRefId,
                    conditionCell.orderConditionUIParam.date,
                    asyncInitialParams.timeZoneId
                )
            )
        }
    }


    /**
     * Same pattern as the date picker, using the cell's current time and showTimePickerEvent;
     * onTimeSelected takes the same cellRefId.
     */
    override fun showTimePicker(cellRefId: String) {
        val conditionCell =
            (cellsByRefId[cellRefId] as? ConditionItemRef)?.item as? ConditionCellItem
        if (conditionCell == null) {
            logger.err("Could not find condition cell ref in showTimePickerForItem.");
            return
        }

        if (stateFlow.value.showTimePickerEvent == null) {
            stateFlow.value = stateFlow.value.copy(
                showTimePickerEvent = ConditionTimeParams(
                    cellRefId,
                    conditionCell.orderConditionUIParam.time,
                    asyncInitialParams.timeZoneId
                )
            )
        }
    }

    /**
     * Re-emits the list from the current groups without changing them.
     */
    override fun refreshItems() {
        stateFlow.value = stateFlow.value.copy(
            list = buildItems()
        )
    }

    /**
     * itemRefId is the ref id of the clicked OR toggle. Under the limit, any pending AND is
     * closed, the group's trailing OR is set active and top-level choices appear; a pick from them
     * goes through addCondition into a new group appended after all groups.
     */
    override fun onOrItemClicked(itemRefId: String) {
        val andCell =
            (cellsByRefId[itemRefId])?.item as? AndOrItem

        if (andCell == null) {
            logger.err("Could not find condition cell ref in onOrItemClicked.")
            return
        }

        // Same limit of 10 as for the AND click.
        if (conditionCount == 10) {
            stateFlow.value = stateFlow.value.copy(
                attemptToAddConditionOverMaxLimitEvent = OrItemState()
            )
            return
        }

        val parentGroup = groups.firstOrNull {
            it.id == andCell.groupId
        } ?: return

        clearLastPendingOr()

        // inserting on this position
        parentGroup.trailingOrCell?.apply {
            item = andCell.copy(
                isActive = true
            )
        }
        // set placeholders
        placeholderItems = createPlaceholders(null)
        stateFlow.value = stateFlow.value.copy(
            list = buildItems()
        )
    }


    /**
     * Passes the typed value and the cell's param object to the condition type's
     * saveInputCellValue, then updates the cell's error flag and displayed value in place instead
     * of replacing the item.
     */
    override fun onInputCellParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsInputCell.InputCellParams
    ) {
        val cell =
            (cellsByRefId[cellRefId])?.item as? ConditionCellItem
        if (cell != null) {

            cell.conditionType.saveInputCellValue(cell.orderConditionUIParam, newParams.value)
            cell.showError = newParams.showError
            cell.inputValue = newParams.value

            stateFlow.value = stateFlow.value.copy(
                list = buildItems()
            )
        } else {
            logger.err("Could not find condition cell ref in onOrderConditionsInputCellParamsChanged.")
        }
    }

    /**
     * Opens the trigger method picker only if none is pending, with the cell's current method and
     * the method ids held in its market data param; onPriceMethodSelected takes the chosen id.
     */
    override fun showPriceMethodSelector(cellRefId: String) {
        val cell =
            (cellsByRefId[cellRefId])?.item as? ConditionCellItem
        if (cell == null) {
            logger.err("Could not find condition cell ref in showPriceMethodSelectorBottomSheetForItem.")
            return
        }

        if (stateFlow.value.showPriceTriggerSelectorEvent == null) {
            stateFlow.value = stateFlow.value.copy(
                showPriceTriggerSelectorEvent = PriceTriggerMethodInfo(
                    cellRefId = cellRefId,
                    defaultMethodId = cell.orderConditionUIParam.triggerMethodId,
                    availablePriceTriggerMethodIds = cell.marketDataParam.availablePriceTriggerMethodIds!!
                )
            )
        }
    }

    /**
     * Rejects a time that puts the condition in the past when a date is already set. In that case
     * only showSelectedDateTimeOccurInThePastErrorEvent is published and the cell keeps its old time.
     */
    fun onTimeSelected(cellRefId: String, selectedTime: LocalTime) {
        // An unknown id or a non-condition item ends the call without any emission.
        val itemRef = cellsByRefId[cellRefId] ?: return
        val cell = itemRef.item as? ConditionCellItem ?: return
        // validate if date + time already passed
        val previousPickedDate = cell.orderConditionUIParam.date
        // Without a date, a time is accepted as is, since there is nothing to compare against.
        if (previousPickedDate != null) {

            // Current instant, taken as the device's local time in its default zone and expressed
            // in the contract's zone, while the picked date and time are read in that contract
            // zone. Example: device zone UTC at 14:00 on a January day, contract zone
            // America/New_York at UTC-5: now is 09:00 there, so picking 08:30 that day is rejected
            // and 09:30 is kept.
            val now = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
                .withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZoneId))
            val conditionDateTime =
                LocalDateTime.of(previousPickedDate, selectedTime)
                    .atZone(ZoneId.of(asyncInitialParams.timeZoneId))

            if (conditionDateTime.isBefore(now)) {
                stateFlow.value = stateFlow.value.copy(
                    showSelectedDateTimeOccurInThePastErrorEvent = DateErrorState()
                )

                return
            }
        }

        // The edited copy replaces the item in its ref. The error flag is only recomputed when
        // already shown, so picking a time can clear an error but never raise one.
        cell.copy(
            orderConditionUIParam = cell.orderConditionUIParam.copy(
                time = selectedTime
            )
        ).apply {
            // re-evaluate the error flag once it is shown
            if (this.showError) {
                this.showError =
                    this.conditionType.isInputCellFilled(
                        this.orderConditionUIParam
                    ) == false
            }
            // refresh the original ref
            itemRef.item = this
        }
        stateFlow.value =
            stateFlow.value.copy(
                list = buildItems(),
            )
    }

    /**
     * Replaces the cell with a copy carrying the new trigger method id; the id is not checked
     * against the available ones, and an unknown ref id is ignored.
     */
    fun onPriceMethodSelected(cellRefId: String, selectedPriceMethodId: String) {
        val itemRef = cellsByRefId[cellRefId] ?: return
        val cell = itemRef.item as ConditionCellItem

        itemRef.item = cell.copy(
            orderConditionUIParam = cell.orderConditionUIParam.copy(
                triggerMethodId = selectedPriceMethodId
            )
        )

        stateFlow.value =
            stateFlow.value.copy(
                list = buildItems(),
            )
    }


    /**
     * Mirrors onTimeSelected: a date is checked against now only when a time is already set, and a
     * past date and time leave the cell unchanged.
     */
    fun onDateSelected(cellRefId: String, selectedDate: LocalDate) {
        val itemRef = cellsByRefId[cellRefId] ?: return
        val cell = itemRef.item as? ConditionCellItem ?: return
        // validate if date + time already passed
        val previousPickedTime = cell.orderConditionUIParam.time
        if (previousPickedTime != null) {

            val now = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
                .withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZoneId))
            val conditionDateTime =
                LocalDateTime.of(selectedDate, previousPickedTime)
                    .atZone(ZoneId.of(asyncInitialParams.timeZoneId))

            if (conditionDateTime.isBefore(now)) {
                stateFlow.value = stateFlow.value.copy(
                    showSelectedDateTimeOccurInThePastErrorEvent = DateErrorState()
                )
                return
            }
        }

        cell.copy(
            orderConditionUIParam = cell.orderConditionUIParam.copy(
                date = selectedDate
            )
        ).apply {
            // re-evaluate the error flag once it is shown
            if (this.showError) {
                this.showError =
                    this.conditionType.isInputCellFilled(this.orderConditionUIParam) == false
            }

        }.also {
            itemRef.item = it

            stateFlow.value =
                stateFlow.value.copy(
                    list = buildItems(),
                )
        }

    }


    override fun onSelectorParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsSelector.SelectorParams
    ) {
        val itemRef = cellsByRefId[cellRefId]
        if (itemRef == null) {
            logger.err("Could not find condition cell ref in onOrderConditionsSelectorParamsChanged.")
            return
        }
        val cell = itemRef.item as ConditionCellItem
        // The first option stands for "<=" and the second for ">=". When the selection already
        // matches valueOp nothing is emitted; for example valueOp "<=" with the first option
        // selected returns here. A valueOp that is neither always proceeds.
        if (cell.orderConditionUIParam.valueOp == "<=" && newParams.isFirstOptionSelected ||
            (cell.orderConditionUIParam.valueOp == ">=" && !newParams.isFirstOptionSelected)
        ) {
            return
        }

        // each condition type must correctly handle input mutation value based on arrow direction
        itemRef.item = cell.conditionType.changeConditionCellItemBasedOnNewSelectorValue(
            cell.copy(
                orderConditionUIParam = cell.orderConditionUIParam.copy(
                    valueOp = if (newParams.isFirstOptionSelected) "<=" else ">="
                )
            ),
            newParams.isFirstOptionSelected
        )


        stateFlow.value =
            stateFlow.value.copy(
                list = buildItems(),
            )
    }


    /**
     * Selecting the second option turns on order cancellation; the flag feeds isCancelOrder in
     * buildMessage.
     */
    override fun onHeaderSelectorChanged(newParams: OrderConditionsSelector.SelectorParams) {
        orderConditionsHeaderItem =
            orderConditionsHeaderItem.copy(isCancelOrder = !newParams.isFirstOptionSelected)
        stateFlow.value = stateFlow.value.copy(
            list = buildItems()
        )
    }

    /**
     * Stored before loading, since loadConditions and the cell builders read its timeZoneId.
     */
    override fun onTimeZoneResolved(orderConditionsAsyncInitialParams: OrderConditionsAsyncParams) {
        asyncInitialParams = orderConditionsAsyncInitialParams
        loadConditions()
    }


    /**
     * Builds everything that depends on the resolved time zone. Order matters: the tracker map
     * must exist before groupsFromMessage creates tracked cells, the header and extended hours
     * item before buildMessage takes the snapshot, and isScreenReadyToDisplay must be true before
     * startMarketData, which checks it.
     */
    fun loadConditions() {
        // Listed under several types below, so cells of all those types reach the same manager;
        // startMarketData calls start on it once for each list that holds it.
        val orderRulesManager = OrderRulesMarketDataManager(this)
        // Trackers per condition type; track and untrack go to each entry of a type's list.
        orderConditionTypeToMarketDataManagerMap = mapOf(
            OrderConditionType.DAILY_PNL to listOf(OrderConditionPnlFeed(this, params.account)),
            OrderConditionType.MARGIN_CUSHION to listOf(
                CushionConditionTracker(this, params.account)
            ),
            OrderConditionType.LAST_PRICE to listOf(
                marketDataInitialValueSource,
                valueHandler,
                ConditionCellTracker(
                    this,
                    // the conditions field carries the contract's trigger methods (Record.availableTriggerMethodIds)
                    fields.FieldSet(ConditionCellTracker.EXTENDED_FIELDS, fields.FieldSet(fields.FieldIds.CONDITIONS)),
                    listOf(marketDataInitialValueSource, valueHandler)
                ),
                orderRulesManager,
                OrderRulesMarketDataManager(this)
            ),
            OrderConditionType.VOLUME to listOf(
                marketDataInitialValueSource,
                ConditionCellTracker(this, ConditionCellTracker.FULL_FIELDS, listOf(marketDataInitialValueSource)),
                orderRulesManager
            ),
            OrderConditionType.CHANGE_PERCENT to listOf(
                ConditionCellTracker(this, ConditionCellTracker.EXTENDED_FIELDS),
                orderRulesManager
            ),
            OrderConditionType.FEE_RATE to listOf(
                ConditionCellTracker(this, ConditionCellTracker.ALT_FIELDS),
                orderRulesManager
            ),
            OrderConditionType.SHORTABLE_SHARES to listOf(
                marketDataInitialValueSource,
                ConditionCellTracker(
                    this,
                    ConditionCellTracker.COMPACT_FIELDS,
                    listOf(marketDataInitialValueSource)
                ),
                orderRulesManager
            ),
            OrderConditionType.INSTRUMENTS_TRADED to listOf(
                ConditionCellTracker(this, ConditionCellTracker.OPTION_FIELDS),
                orderRulesManager
            ),
        )

        // The saved cancel flag holds in modify mode; otherwise it survives only when conditional
        // cancellation is allowed. Example: saved true, not modifying, not allowed gives false.
        orderConditionsHeaderItem = ConditionHeaderItem(
            id = "header",
            isCancelOrder = settings.isCancelOrder && if (params.isModify) true else params.isConditionalCancelAllowed,
            allowConditionalCancellation = params.isConditionalCancelAllowed,
            isModifyMode = stateFlow.value.isModifyMode
        )

        // The banner names the allowed exchanges, comma separated.
        if (!params.isConditionalCancelAllowed) {
            cannotCancelBanner = OrderConditionsInfoBanner(
                id = "cond_cancel_not_allowed_info_banner",
                desc = ResourceStrings.getString(
                    R.string.CONDITIONAL_CANCELLATION_INFO_BANNER_DESC_V3,
                    params.cancelAllowedExchanges.joinToString(", ")
                )
            )
        }

        modificationDisclaimerItem = ModificationDisclaimerItem(id = "modification_disclaimer")

        // In modify mode the extended hours toggle shows its saved state but can't be selected.
        allowExtHoursItem = AllowExtHoursItem(
            id = "allow_ext_hours",
            enabledState = settings.allowOutsideTradingHours,
            isSelectable = !stateFlow.value.isModifyMode
        )

        if (!params.isExtHoursAllowed && !stateFlow.value.isModifyMode) {
            extHoursInfoBanner = OrderConditionsInfoBanner(
                id = "allow_ext_hours_info_banner",
                desc = ResourceStrings.getString(
                    R.string.ORDER_CONDITIONS_EXT_HOURS_DISCLAIMER_INFO,
                    params.extHoursDisclaimerValue
                )
            )
        }

        gfisItem = GfisItem("gfis")
        // Groups must exist before the choices and the snapshot: top-level choices appear only
        // when nothing was loaded, and the snapshot reflects the filtered conditions rather than
        // the raw saved list.
        groupsFromMessage(settings.conditionList)
        placeholderItems = if (groups.isEmpty()) createPlaceholders(null) else null
        orderConditionsMessageBeforeModification = buildMessage()
        stateFlow.value = stateFlow.value.copy(
            hasConditionCells = groups.isNotEmpty(),
            list = buildItems(),
            isScreenReadyToDisplay = true
        )

        // onSubscribe may have asked for market data before the map existed; started carries that
        // request here.
        if (started) {
            startMarketData()
        }

    }

    /**
     * Returns true when the conditions may be submitted. At least one condition must not be a
     * DATE_TIME with "<=", otherwise the standalone time error is emitted and false returned
     * without marking cells; a lone DATE_TIME "<=" fails, while the same with an ANDed LAST_PRICE
     * condition passes. Then every unfilled cell gets showError, and one emission carries the list
     * with the not-filled event. With no conditions both checks pass.
     */
    fun validateConditions(): Boolean {
        if (conditionCount != 0) {
            // a DATE_TIME condition with "<=" alone can't trigger the order
            val hasTriggeringCondition = groups.any { group ->
                group.cells.any {
                    it.item.isConditionCell && (it.item as ConditionCellItem).let { cell ->
                        !(cell.conditionType == OrderConditionType.DATE_TIME &&
                                cell.orderConditionUIParam.valueOp == "<=")
                    }
                }
            }
            if (!hasTriggeringCondition) {
                stateFlow.value = stateFlow.value.copy(
                    showStandaloneLteTimeConditionErrorEvent = ValidationErrorState()
                )
                return false
            }
        }

        var displayError = false
        groups.forEach { group ->
            group.cells.forEach {
                if (it.item.isConditionCell) {
                    val cell = it.item as ConditionCellItem
                    // A null from isInputCellFilled counts as filled here, since only false is
                    // rejected.
                    if (cell.conditionType.isInputCellFilled(cell.orderConditionUIParam) == false) {
                        it.item = cell.copy(showError = true)
                        displayError = true
                    }
                }
            }
        }
        if (displayError) {
            stateFlow.value = stateFlow.value.copy(
                list = buildItems(),
                showNotAllCellsFilledErrorEvent = ValidationState()
            )
        }
        return !displayError
    }


    /**
     * Emits only closeSoftKeyboardEvent; no group or cell changes.
     */
    override fun showErrorDialog() {
        stateFlow.value = stateFlow.value.copy(
            closeSoftKeyboardEvent = ConditionErrorState()
        )
    }

    /**
     * Rebuilds groups from a saved condition list in which each condition's logicalOperator joins
     * it to the one before. Conditions whose type isn't available are dropped; a dropped "or"
     * moves onto the next condition so the group break survives. Example: [A, B "or", C "and"]
     * with B unknown gives groups {A} and {C}. A dropped "and" simply disappears.
     */
    fun groupsFromMessage(list: List<OrderCondition>) {

        // the list may hold conditions that are not available here, so only known ones are kept
        val mutableConditions = list.toMutableList()

        val sanitizedConditions = mutableListOf<OrderCondition>()
        // Setting the next element doesn't change the list size, so the loop reaches it with its
        // new operator.
        mutableConditions.forEachIndexed { index, condition ->
            if (availableConditionsById.containsKey(condition.conditionType)) {
                sanitizedConditions.add(condition)
            } else if (condition.logicalOperator == "or" && mutableConditions.size > index + 1) {
                mutableConditions[index + 1] = mutableConditions[index + 1].copy(
                    logicalOperator = "or"
                )
            }
        }

        // With nothing usable, groups stay empty and the count stays zero.
        if (sanitizedConditions.isEmpty()) {
            return
        }

        // The first kept condition starts the first group, whatever its operator.
        var currentGroup = createGroup(
            OrderConditionType.fromKey(sanitizedConditions[0].conditionType),
            suggestedParam = sanitizedConditions[0].param
        )
        groups.add(currentGroup)

        // Every kept condition is counted, the first included, before the index 0 skip.
        sanitizedConditions.forEachIndexed { index, condition ->
            conditionCount++

            if (index == 0) {
                return@forEachIndexed
            }

            // An "and" activates the toggle of the group's current last condition and appends the
            // new pair after it.
            if (condition.logicalOperator.equals("and", ignoreCase = true)) {
                // select the AND of the group's last condition
                currentGroup.cells[currentGroup.cells.size - 1].item =
                    (currentGroup.cells[currentGroup.cells.size - 1].item as AndOrItem).copy(
                        isActive = true
                    )

                currentGroup.cells.addAll(
                    createConditionCells(
                        currentGroup.id,
                        OrderConditionType.fromKey(condition.conditionType),
                        suggestedParam = condition.param
                    )
                )
            }
            // close the preceding group and create a new one
            if (condition.logicalOperator.equals("or", ignoreCase = true)) {
                // An "or" activates the current group's trailing OR and starts a new group that
                // later conditions join.
                currentGroup.trailingOrCell?.apply {
                    item = (item as AndOrItem).copy(
                        isActive = true
                    )
                }
                currentGroup =
                    createGroup(
                        OrderConditionType.fromKey(condition.conditionType),
                        suggestedParam = condition.param
                    )
                groups.add(currentGroup)
            }
        }

        // In modify mode inactive toggles are removed: a group keeps its trailing OR only if
        // active, and only active AND toggles remain, so a group's last condition has no toggle
        // after it. Example: [c1, a1 active, c2, a2 inactive] becomes [c1, a1, c2].
        // removeConditionCell allows for this pruned shape.
        if (stateFlow.value.isModifyMode) {
            groups.forEach { group ->
                if (!(group.trailingOrCell?.item as AndOrItem).isActive) {
                    group.trailingOrCell = null
                }
                group.cells.retainAll {
                    it.item.isConditionCell || (it.item as AndOrItem).isActive
                }
            }
        }
    }

    /**
     * Flattens state into rows: header, the cancel banner outside modify mode, each group's rows,
     * top-level choices, then the extended hours toggle, its banner while enabled and the gfis row
     * when conditions exist, or the modification disclaimer when none do. Each call also updates
     * marketDataPlaceholders through buildRows.
     */
    fun buildItems(): List<Any> {
        return mutableListOf<Any>().apply {
            add(orderConditionsHeaderItem)
            if (!stateFlow.value.isModifyMode) cannotCancelBanner?.let { add(it) }
            groups.forEach {
                addAll(it.buildRows())
            }
            placeholderItems?.let {
                addAll(it)
            }
            if (conditionCount > 0) {
                add(allowExtHoursItem)
                if (allowExtHoursItem.enabledState) extHoursInfoBanner?.let { add(it) }
            }
            if (conditionCount == 0) {
                add(modificationDisclaimerItem)
            }
            if (conditionCount > 0) {
                add(gfisItem)
            }
        }
    }

    /**
     * Flattens groups back into a condition list. The first condition of the first group gets no
     * operator, the first of each later group "or", and the rest "and"; groups {A, B} and {C} give
     * A null, B "and", C "or". cellIdx counts toggles too, so this relies on each group's cells
     * starting with a condition cell.
     */
    fun buildMessage(): ConditionsPayload {
        val conditions = mutableListOf<OrderCondition>()
        groups.forEachIndexed { groupIdx, group ->
            group.cells.forEachIndexed { cellIdx, itemRef ->
                if (!itemRef.item.isConditionCell) return@forEachIndexed
                val conjunction = if (groupIdx == 0 && cellIdx == 0) null else if (cellIdx == 0) "or" else "and"
                val item = itemRef.item as ConditionCellItem
                // The converted param passes through the type's
                // getCleanOrderConditionParamForResult before it goes into the payload.
                val param = UiConditionParam.toConditionParam(item.orderConditionUIParam)
                conditions.add(
                    OrderCondition(
                        conditionType = item.conditionType.key,
                        logicalOperator = conjunction,
                        param = item.conditionType.getCleanOrderConditionParamForResult(param)
                    )
                )
            }
        }

        return ConditionsPayload(
            orderConditionDetails = OrderConditionDetails(
                isCancelOrder = orderConditionsHeaderItem.isCancelOrder,
                allowOutsideTradingHours = allowExtHoursItem.enabledState,
                conditionList = conditions
            )
        )

    }

    /**
     * Inner, so buildRows can read the subscription's initial value source and market data
     * placeholders. cells holds condition cells each followed by its AND toggle, except where
     * modify mode pruned toggles, and placeholders are this group's open AND choices.
     */
    inner class ConditionGroup(
        val id: String,
        val topEdge: GroupVerticalEdgeItem,
        val cells: MutableList<ConditionItemRef>,
        val bottomEdge: GroupVerticalEdgeItem,
        var placeholders: List<AvailableConditionItem>?,
        // OR item at the last condition row
        var trailingOrCell: ConditionItemRef?
    ) {
        /**
         * Rows in display order: top edge, cells, open AND choices, bottom edge, then the trailing
         * OR toggle if the group still has one.
         */
        fun buildRows(): List<Any> {
            val result = mutableListOf<Any>()
            result.add(topEdge)
            result.addAll(cells.map {
                if (!it.item.isConditionCell) {
                    it.item
                } else {
                    val item = it.item as ConditionCellItem

                    // a cell that takes its initial value from market data and isn't filled yet
                    // waits until that value has arrived
                    val hasInitialValue =
                        if (item.conditionType.supportsMarketDataInitialValue() && item.conditionType
                                .isInputCellFilled(item.orderConditionUIParam) != true
                        ) {
                            // A cell that needs a market data value counts as ready only once the
                            // source has a state for it that is no longer loading; a null from
                            // isInputCellFilled counts as not filled here.
                            marketDataInitialValueSource.getInitialValueState(it.cellId)
                                .let { state -> state != null && !state.isLoading }
                        } else {
                            true
                        }

                    // A ready cell drops its placeholder. Otherwise the same PlaceholderItem is
                    // reused on every rebuild through getOrPut, so its id stays stable until the
                    // cell is ready or removed.
                    if (item.conditionType.isReadyToDisplay(item) && hasInitialValue) {
                        if (marketDataPlaceholders[item.conditionId] != null) marketDataPlaceholders.remove(
                            item.conditionId
                        )
                        item
                    } else {
                        marketDataPlaceholders.getOrPut(item.conditionId) {
                            PlaceholderItem(UUID.randomUUID().toString(), item.conditionId)
                        }
                    }
                }
            })
            placeholders?.apply {
                result.addAll(this)
            }
            result.add(bottomEdge)
            trailingOrCell?.apply {
                result.add(this.item)
            }

            return result
        }
    }


    /**
     * Searches by item id, not ref id, and returns the first matching condition cell; the return
     * inside the inline forEach leaves the whole function.
     */
    fun findConditionItemById(itemId: String): ConditionCellItem? {
        groups.apply {
            forEach {
                it.cells.forEach {
                    if (it.item.id == itemId && it.item.isConditionCell) {
                        return it.item as ConditionCellItem
                    }
                }
            }
        }
        return null
    }

    /**
     * This and the dismiss methods below change a field of the current state object in place
     * instead of assigning a new value, so nothing is emitted and the next copy carries null.
     * Clearing this one lets showTimePicker emit again.
     */
    fun dismissTimePicker() {
        stateFlow.value.showTimePickerEvent = null
    }

    /**
     * Clears the gate that showDatePicker checks.
     */
    fun dismissDatePicker() {
        stateFlow.value.showDatePickerEvent = null
    }

    /**
     * Clears the gate that showPriceMethodSelector checks.
     */
    fun dismissPriceMethodSelector() {
        stateFlow.value.showPriceTriggerSelectorEvent = null
    }

    /**
     * Clears the gate that addCondition checks before raising another contract search.
     */
    fun dismissConditionTypeSearch() {
        stateFlow.value.showContractSearchEvent = null
    }

    /**
     * Current snapshot, read without subscribing.
     */
    val state: OrderConditionsViewState
        get() = stateFlow.value

    /**
     * Read-only view of the same flow; a StateFlow keeps one latest value and doesn't emit a value
     * equal to the current one.
     */
    fun getStateFlow(): Flow<OrderConditionsViewState> {
        return stateFlow
    }

    /**
     * True while any condition cell is still shown as a market data placeholder.
     */
    fun hasMarketDataPlaceholders(): Boolean {
        return marketDataPlaceholders.isNotEmpty()
    }

    /**
     * Starts trackers after the base class handles the subscription; before loading this only sets
     * started.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        startMarketData()
    }

    /**
     * Stops trackers before the base class handles unsubscription.
     */
    override fun onUnsubscribe() {
        stopMarketData()
        super.onUnsubscribe()
    }

    /**
     * Calls start on every tracker in every list, but only once the screen is ready, since the map
     * is unset until then; started is recorded either way.
     */
    fun startMarketData() {
        // start tracker for conditions
        if (stateFlow.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach {
                    it.start()
                }
            }
        }
        started = true
    }

    /**
     * Mirror of startMarketData; started becomes false even when nothing was started.
     */
    fun stopMarketData() {
        if (stateFlow.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach {
                    it.stop()
                }
            }
        }
        started = false
    }

    /**
     * Flips the flag on the item in place; it decides the banner row and allowOutsideTradingHours
     * in buildMessage. The toggle's isSelectable isn't checked here.
     */
    override fun toggleExtHours() {
        allowExtHoursItem.enabledState = !allowExtHoursItem.enabledState
        stateFlow.value = stateFlow.value.copy(
            list = buildItems()
        )
    }

    /**
     * True when the payload built now differs, by equals, from the one taken at load, covering
     * conditions, the cancel flag and the extended hours flag. Needs loadConditions to have run.
     */
    fun hasChanges() :Boolean {
        return orderConditionsMessageBeforeModification != buildMessage()
    }

    /**
     * Clears showSelectedDateTimeOccurInThePastErrorEvent in place, without emitting.
     */
    fun dismissExtHoursMessage() {
        stateFlow.value.showSelectedDateTimeOccurInThePastErrorEvent = null
    }

    /**
     * Clears the discard dialog event raised by removeConditionCell.
     */
    fun dismissConfirmation() {

        stateFlow.value.showDiscardConditionDialogEvent = null
    }

    /**
     * Clears the not-filled event from validateConditions.
     */
    fun dismissMessageDialog() {
        stateFlow.value.showNotAllCellsFilledErrorEvent = null
    }

    /**
     * Clears the standalone time condition event from validateConditions.
     */
    fun dismissSecondaryDialog() {
        stateFlow.value.showStandaloneLteTimeConditionErrorEvent = null
    }

    /**
     * Clears the event set by showErrorDialog.
     */
    fun dismissErrorDialog() {
        stateFlow.value.closeSoftKeyboardEvent = null
    }

    /**
     * Clears the over-limit event raised by the AND and OR clicks.
     */
    fun dismissCancelDialog() {
        stateFlow.value.attemptToAddConditionOverMaxLimitEvent = null
    }
}
