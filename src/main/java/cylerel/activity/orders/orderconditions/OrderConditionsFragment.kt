/*
 * Shows and edits a list of order conditions whose state lives in an OrderConditionsSubscription,
 * built from the ConditionsEditorRequest in the fragment arguments. While the view is at least
 * STARTED the fragment collects the subscription's state flow and passes each state to render.
 * render shows or hides the content, acts on any one-shot events and then calls a dismiss method
 * on the subscription for each event it handled. Answers from child dialogs, pickers, the
 * price-method sheet and the contract search come back through tagged fragment results or an
 * activity result and are forwarded to the subscription. Done and Back may first show a
 * suppressible confirmation dialog, and Done ends in returnWithResult, which finishes the host
 * activity.
 */
package cylerel.activity.orders.orderconditions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.contract.SecType
import com.google.gson.GsonBuilder
import fc.SuppressibleDialogConfig
import cylerel.activity.base.BaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.configmenu.PageConfigContext
import cylerel.shared.activity.configmenu.PageConfigProvider
import cylerel.shared.ui.TwsToolbar
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.RequestCodes
import cylerel.shared.util.SelectContractIntents
import cylerel.shared.util.TrackingUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import strings.ResourceStrings
import utils.DatePickerDialogFragment
import utils.DatePickerDialogParams
import utils.FragmentSnackbar
import utils.TimePickerDialogFragment
import utils.TimePickerDialogParams
import utils.suppressible.SuppressibleDialogFragment
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.ArrayList

/**
 * As a PageConfigProvider it gives the page config menu one action, built by configItemsList.
 */
internal class OrderConditionsFragment : BaseFragment<OrderConditionsSubscription>(), PageConfigProvider {
    companion object {
        /**
         * Argument key for the ConditionsEditorRequest; createSubscription throws when the
         * arguments do not hold it.
         */
        const val ORDER_CONDITIONS_PARAMS = "ORDER_CONDITIONS_PARAMS"
        /**
         * Each dialog tag is also the fragment-result key listened for in onViewCreatedGuarded, so
         * a tag and its listener must stay identical.
         */
        const val MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG = "MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG"
        const val CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
        const val DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG = "DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG"
        /**
         * These two keys travel inside the contract search's extra bundle and are read back in
         * resultLauncher, so the search result can be matched to its placeholder and condition
         * type.
         */
        const val AVAILABLE_CONDITION_ITEM_ID = "AVAILABLE_CONDITION_ITEM_ID"
        const val AVAILABLE_CONDITION_ITEM_TYPE_KEY = "AVAILABLE_CONDITION_ITEM_TYPE_KEY"

        /**
         * The bundle becomes the arguments as given; a null bundle leaves no params, and
         * createSubscription then throws.
         */
        fun newInstance(bundle: Bundle?): OrderConditionsFragment {
            return OrderConditionsFragment().apply {
                arguments = bundle
            }
        }
    }
    /**
     * All lateinit views, the adapter and the snackbars are assigned in onViewCreatedGuarded,
     * before the state collection that calls render is launched there.
     */
    private lateinit var adapter: OrderConditionsAdapter
    private lateinit var rvList: RecyclerView
    private lateinit var bottomPanel: View
    private lateinit var btnDone: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var separator: View
    private lateinit var maxConditionsReachedSnackbar: FragmentSnackbar
    private lateinit var notAllFieldsFilledSnackbar: FragmentSnackbar
    private lateinit var standaloneLteTimeConditionErrorSnackbar: FragmentSnackbar
    private lateinit var timeInThePastWasPickedSnackbar: FragmentSnackbar
    private lateinit var failedToAddConditionSnackbar: FragmentSnackbar

    /**
     * Builds the subscription from the request in the arguments and fails hard if it is absent.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): OrderConditionsSubscription {
        val params = arguments?.getParcelable<ConditionsEditorRequest>(ORDER_CONDITIONS_PARAMS)
            ?: throw RuntimeException("OrderConditionsFragmentParams must be provided")
        return OrderConditionsSubscription(key, params)
    }

    /**
     * Registered as a property initializer, so it exists before the fragment is created, which
     * registerForActivityResult requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        logger().log("resultLauncher $result.")
        // Results other than RESULT_OK are ignored, and so are results without data, item id or
        // type key; none of these show a message.
        if (result.resultCode == Activity.RESULT_OK) {
            val extras = result.data ?: return@registerForActivityResult
            val itemId = extras.getBundleExtra("cylerel.activity.intent.query_contract_extra_bundle")
                ?.getString(AVAILABLE_CONDITION_ITEM_ID) ?: return@registerForActivityResult
            val selectedTypeKey =
                extras.getBundleExtra("cylerel.activity.intent.query_contract_extra_bundle")
                    ?.getString(AVAILABLE_CONDITION_ITEM_TYPE_KEY) ?: return@registerForActivityResult

            // The conidExchange key is the same one render puts on the outgoing intent with the
            // current contract.
            val conidEx = extras.getStringExtra("cylerel.activity.conidExchange")
            val secType = extras.getStringExtra("cylerel.activity.secType")
            val symbol = extras.getStringExtra("cylerel.activity.shortSymbol")

            // Without a conidEx nothing can be added, so the failure snackbar is shown instead.
            if (!conidEx.isNullOrEmpty()) {
                if (selectedTypeKey == OrderConditionType.INSTRUMENTS_TRADED.key) {
                    // An instruments-traded condition needs both the sec type and the symbol
                    if (secType.isNullOrEmpty() || symbol.isNullOrEmpty()) {
                        logger().err("resultLauncher instrument traded cell not enough info; conIdEx: $conidEx; secType: $secType; symbol: $symbol")
                        failedToAddConditionSnackbar.show()
                        return@registerForActivityResult
                    }
                }
                logger().log("resultLauncher tool search result arrived with conIdEx: $conidEx; secType: $secType; symbol: $symbol")
                // Empty strings become null. For example, secType "" and symbol "ABC" give
                // ContractSelection(conidEx, null, "ABC").
                val contract = ContractSelection(conidEx, secType?.takeIf { it.isNotEmpty() }, symbol?.takeIf { it.isNotEmpty() })
                // The item id is looked up as a placeholder; if none matches, the result is
                // dropped silently.
                val condition = getOrCreateSubscription().findPlaceholderById(itemId)
                if (condition != null) {
                    getOrCreateSubscription().addCondition(condition, contract)
                }
            } else {
                logger().err("resultLauncher no conIdEx present")
                failedToAddConditionSnackbar.show()
            }
        }
    }

    /**
     * Enabled from the start and registered with the view lifecycle owner in onViewCreatedGuarded.
     */
    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val ctx = context ?: return
            // The changes-lost dialog is considered only when the screen is ready and the
            // subscription reports changes; otherwise Back goes straight through.
            if (getOrCreateSubscription().state.isScreenReadyToDisplay &&
                getOrCreateSubscription().hasChanges()
            ) {
                // A true result returns here and leaves the choice to the CHANGES_WILL_BE_LOST
                // result listener; false falls through and navigates back at once.
                val hideDialog = SuppressibleDialogFragment.showIfNeeded(
                    childFragmentManager,
                    SuppressibleDialogConfig(
                        id = (if (getOrCreateSubscription().state.startedWithEmptyList) 210 else 212).toString(),
                        title = ResourceStrings.getString(R.string.ARE_YOU_SURE_YOU_WANT_TO_GO_BACK),
                        message = ResourceStrings.getString(
                            if (getOrCreateSubscription().state.startedWithEmptyList) {
                                R.string.YOUR_SELECTED_CONDITIONS_WILL_BE_LOST
                            } else {
                                R.string.YOUR_CHANGES_WILL_BE_LOST
                            }
                        ),
                        positiveButtonText = ResourceStrings.getString(R.string.CONTINUE),
                        negativeButtonBackgroundColor = BaseUIUtil.getAttrColor(ctx, R.attr.bg_red)
                    ),
                    CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                )
                if (hideDialog) {
                    return
                }
            }
            // The callback must be disabled before re-dispatching; otherwise the dispatcher would
            // call this same callback again and Back would never leave.
            isEnabled = false
            this@OrderConditionsFragment.activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    override fun loggerName(): String = "OrderConditionsFragment"
    override fun configItemsPresent(): Boolean = true

    /**
     * A single ACTION entry whose handler only sends a tracking event titled with the about text.
     */
    override fun configItemsList(): List<PageConfigContext?> {
        val items = ArrayList<PageConfigContext?>()
        items.add(
            PageConfigContext(
                R.string.ABOUT_CONDITIONAL_ORDERS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    TrackingUtil.track(
                        "conditional_mobile",
                        ResourceStrings.getString(R.string.ABOUT_CONDITIONAL_ORDERS),
                        false
                    )
                },
                null,
                "AboutOrderConditions",
                R.drawable.ic_help_cropped
            )
        )
        return items
    }

    /**
     * Does nothing when detached. Otherwise it hides the keyboard using the decor view's window
     * token and drops focus from the focused view.
     */
    private fun hideSoftKeyboardAndClearCurrentFocus() {
        activity?.let { activity ->
            BaseUIUtil.hideSoftKeyboard(activity, activity.window.decorView.windowToken)
            activity.currentFocus?.clearFocus()
        }
    }

    /**
     * Nothing is needed at creation; all setup happens in onViewCreatedGuarded.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) = Unit

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_order_conditions,
            container,
            false
        )
    }

    override fun onViewCreatedGuarded(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Without a context this returns before any listener, view field or state collection is
        // set up, so render is never called for this view.
        val ctx = context ?: return

        // Suppressible dialogs report result code 1 for the positive answer; only that code acts.
        // The discard dialog carries the item id under "EXTRA", as set in render.
        childFragmentManager.setFragmentResultListener(
            DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG,
            this@OrderConditionsFragment
        ) { _, bundle ->
            if (bundle.getInt("SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // The item is looked up again by id, and nothing happens if no item matches.
                bundle.getBundle("EXTRA")?.getString("EXTRA")?.let { id ->
                    getOrCreateSubscription().findConditionItemById(id)?.let { item ->
                        getOrCreateSubscription().removeConditionCell(item.conditionId, false)
                    }
                }
            }
        }

        childFragmentManager.setFragmentResultListener(
            MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG,
            this@OrderConditionsFragment
        ) { _, bundle ->
            if (bundle.getInt("SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // Accepting the disclaimer completes the Done flow that the button started.
                returnWithResult()
            }
        }

        childFragmentManager.setFragmentResultListener(
            CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG,
            this@OrderConditionsFragment
        ) { _, bundle ->
            if (bundle.getInt("SUPPRESSIBLE_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // Same disable-then-dispatch order as in the back callback, so the re-dispatched
                // Back is not intercepted again.
                onBackPressedCallBack.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        // Both ITEM_ID and SELECTED_PRICE_METHOD_ID must be present; if either is missing, the
        // result is dropped.
        childFragmentManager.setFragmentResultListener(
            "PriceMethodSelectorBottomSheetDialogFragment",
            this@OrderConditionsFragment
        ) { _, bundle ->
            (bundle.getString("ITEM_ID")
                ?: return@setFragmentResultListener).also {
                (bundle.getString("SELECTED_PRICE_METHOD_ID")
                    ?: return@setFragmentResultListener).also { selectedId ->
                    getOrCreateSubscription().onPriceMethodSelected(it, selectedId)
                }
            }
        }

        // The picker hands back the params it was opened with, holding the chosen values. month is
        // passed to LocalDate.of unchanged, and showDatePickerDialogFragment fills it from
        // monthValue, so the range is 1 to 12.
        childFragmentManager.setFragmentResultListener(
            "DatePickerDialogFragment",
            this@OrderConditionsFragment
        ) { _, bundle ->
            (bundle.getParcelable<Parcelable>("DATE_PICKER_DIALOG_FRAGMENT_PARAMS") as? DatePickerDialogParams)?.let { params ->
                LocalDate.of(params.year, params.month, params.dayOfMonth).also { date ->
                    getOrCreateSubscription().onDateSelected(params.cellRefId, date)
                }
            }
        }

        // The chosen hour and minute become a LocalTime for the cell named by cellRefId.
        childFragmentManager.setFragmentResultListener(
            "TimePickerDialogFragment",
            this@OrderConditionsFragment
        ) { _, bundle ->
            (bundle.getParcelable<Parcelable>("TIME_PICKER_DIALOG_FRAGMENT_PARAMS") as? TimePickerDialogParams)?.let { params ->
                LocalTime.of(params.hour, params.minute).also { time ->
                    getOrCreateSubscription().onTimeSelected(params.cellRefId, time)
                }
            }
        }

        // Views are bound here, before render can run, because render reads them.
        rvList = view.findViewById(R.id.rvList)
        bottomPanel = view.findViewById(R.id.bottomPanel)
        separator = view.findViewById(R.id.separator)
        btnDone = view.findViewById(R.id.btnDone)
        progressBar = view.findViewById(R.id.progressBar)

        // Every snackbar is anchored to btnDone and built here because it needs both this fragment
        // and the inflated view.
        maxConditionsReachedSnackbar =
            FragmentSnackbar(
                "max_conditions_reached_snackbar",
                this,
                btnDone,
                ResourceStrings.getString(R.string.MAX_NUMBER_OF_CONDITIONS_REACHED),
                5000, 1000
            )

        notAllFieldsFilledSnackbar =
            FragmentSnackbar(
                "not_all_fields_filled_snackbar",
                this,
                btnDone,
                ResourceStrings.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2),
                5000, 1000
            )

        standaloneLteTimeConditionErrorSnackbar =
            FragmentSnackbar(
                "standalone_lte_time_condition_error_snackbar",
                this,
                btnDone,
                ResourceStrings.getString(R.string.STANDALONE_BEFORE_TIME_CONDITION_NOT_ALLOWED),
                5000, 1000
            )

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallBack)

        failedToAddConditionSnackbar =
            FragmentSnackbar(
                "failed_to_add_condition_snackbar",
                this,
                btnDone,
                ResourceStrings.getString(R.string.FAILED_TO_ADD_CONDITION),
                5000, 1000
            )

        // The past-date message is HTML, so it is parsed with legacy mode before display and uses
        // its own timing values.
        timeInThePastWasPickedSnackbar =
            FragmentSnackbar(
                "time_in_the_past_was_picked_snackbar",
                this,
                btnDone,
                Html.fromHtml(
                    ResourceStrings.getString(R.string.SELECTED_DATE_AND_TIME_OCCUR_IN_THE_PAST),
                    Html.FROM_HTML_MODE_LEGACY
                ),
                6000, 0
            )

        // With animations on, change animations are turned off so rebinding an item does not
        // cross-fade it; with them off, list updates apply instantly.
        if (getOrCreateSubscription().state.useListAnimations) {
            rvList.itemAnimator = DefaultItemAnimator().apply {
                supportsChangeAnimations = false
            }
        } else {
            rvList.itemAnimator = null
        }

        // The adapter gets the subscription directly, so cell interactions go to it rather than
        // through this fragment.
        adapter = OrderConditionsAdapter(ctx, getOrCreateSubscription())
        btnDone.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()

            // A failed validation stops Done here; the list stays as it is.
            if (!getOrCreateSubscription().validateConditions()) {
                return@setOnClickListener
            }

            // The disclaimer is considered only when not in modify mode and something changed. If
            // showIfNeeded returns true, completion waits for the MODIFICATION_DISCLAIMER
            // listener.
            if (!getOrCreateSubscription().state.isModifyMode &&
                getOrCreateSubscription().hasChanges()
            ) {
                val hideDialog = SuppressibleDialogFragment.showIfNeeded(
                    childFragmentManager,
                    SuppressibleDialogConfig(
                        id = "207",
                        title = ResourceStrings.getString(R.string.CONDITIONS_WARNING),
                        message = ResourceStrings.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_V2),
                        positiveButtonText = ResourceStrings.getString(R.string.I_UNDERSTAND_AND_ACCEPT_V2)
                    ),
                    MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG
                )
                if (hideDialog) {
                    return@setOnClickListener
                }
            }

            // Reached when no disclaimer was needed or showIfNeeded returned false.
            returnWithResult()
        }

        rvList.adapter = adapter

        // Tapping the empty background or the activity's toolbar hides the keyboard and drops
        // focus.
        view.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()
        }

        activity?.findViewById<TwsToolbar>(R.id.twsToolbar0)?.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()
        }

        // repeatOnLifecycle cancels collection below STARTED and restarts it on return. render has
        // no suspension point, so collectLatest never cuts a render short.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().getStateFlow().collectLatest {
                    render(it)
                }
            }
        }
    }

    /**
     * Hides the keyboard before the three-dot menu acts, after the base behaviour.
     */
    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()
        hideSoftKeyboardAndClearCurrentFocus()
    }

    /**
     * Until the screen is ready, only the progress bar is visible; afterwards the list, bottom
     * panel, separator and Done button replace it.
     */
    fun render(state: OrderConditionsViewState) {
        rvList.visibility = if (state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        bottomPanel.visibility = if (state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        separator.visibility = if (state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        btnDone.visibility = if (state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        progressBar.visibility = if (!state.isScreenReadyToDisplay) View.VISIBLE else View.GONE

        // While not ready, events are neither acted on nor dismissed, and the list and Done state
        // are not updated.
        if (!state.isScreenReadyToDisplay) {
            return
        }

        val ctx = context ?: return

        // Each event below is acted on and then followed by a dismiss call on the subscription.
        state.showSelectedDateTimeOccurInThePastErrorEvent?.let {
            timeInThePastWasPickedSnackbar.show()
            getOrCreateSubscription().dismissExtHoursMessage()
        }

        state.closeSoftKeyboardEvent?.let {
            hideSoftKeyboardAndClearCurrentFocus()
            getOrCreateSubscription().dismissErrorDialog()
        }

        state.showNotAllCellsFilledErrorEvent?.let {
            notAllFieldsFilledSnackbar.show()
            getOrCreateSubscription().dismissMessageDialog()
        }

        state.showStandaloneLteTimeConditionErrorEvent?.let {
            standaloneLteTimeConditionErrorSnackbar.show()
            getOrCreateSubscription().dismissSecondaryDialog()
        }

        // If showIfNeeded returns false, the condition is removed at once without asking;
        // otherwise removal waits for the DISCARD listener, which gets the item id through the
        // "EXTRA" bundle.
        state.showDiscardConditionDialogEvent?.let {
            val hideDialog = SuppressibleDialogFragment.showIfNeeded(
                childFragmentManager,
                SuppressibleDialogConfig(
                    id = "211",
                    title = ResourceStrings.getString(R.string.DISCARD_ORDER_CONDITION),
                    message = ResourceStrings.getString(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST),
                    positiveButtonText = ResourceStrings.getString(R.string.CONTINUE),
                    negativeButtonBackgroundColor = BaseUIUtil.getAttrColor(ctx, R.attr.bg_red)
                ),
                DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG,
                bundleOf("EXTRA" to it.item.id)
            )
            if (!hideDialog) {
                getOrCreateSubscription().removeConditionCell(it.item.conditionId, false)
            }
            getOrCreateSubscription().dismissConfirmation()
        }

        // Each picker starts from the cell's current value, or from the current time in the
        // event's timezone when none is set.
        state.showTimePickerEvent?.let {
            showTimePickerDialogFragment(it.cellRefId, it.time, it.timezone)
            getOrCreateSubscription().dismissTimePicker()
        }

        state.showDatePickerEvent?.let {
            showDatePickerDialogFragment(it.cellRefId, it.date, it.timezone)
            getOrCreateSubscription().dismissDatePicker()
        }

        // The tag check stops a second bottom sheet from stacking on a visible one; the dismiss
        // call runs in both cases.
        state.showPriceTriggerSelectorEvent?.let { priceTriggerMethodSelectionInfo ->
            if (childFragmentManager.findFragmentByTag("PriceMethodSelectorBottomSheetDialogFragment") == null) {
                PriceMethodSelectorBottomSheetDialogFragment.newInstance(
                    priceTriggerMethodSelectionInfo.cellRefId,
                    priceTriggerMethodSelectionInfo.defaultMethodId,
                    priceTriggerMethodSelectionInfo.availablePriceTriggerMethodIds
                ).show(childFragmentManager, "PriceMethodSelectorBottomSheetDialogFragment")
            }

            getOrCreateSubscription().dismissPriceMethodSelector()
        }

        // Opens the contract search with the placeholder id and condition type in an extra bundle
        // that resultLauncher reads back. It passes a transparent flag, the title and the current
        // contract's conidEx.
        state.showContractSearchEvent?.let {
            logger().log("showContractSearchEvent")
            val intent = SelectContractIntents.createBaseIntent(requireActivity())
            intent.putExtra("cylerel.form.selectcontract.returnToParent", true)
            intent.putExtra(
                "cylerel.activity.intent.query_contract_extra_bundle",
                bundleOf(
                    AVAILABLE_CONDITION_ITEM_ID to it.itemId,
                    AVAILABLE_CONDITION_ITEM_TYPE_KEY to it.conditionTypeKey
                )
            )
            intent.putExtra("cylerel.activity.transparent", true)
            // Entries in conditions that are not Strings are dropped before the codes are joined
            // for the company-search sec-type extra.
            it.conditions?.let { secTypes ->
                intent.putExtra(
                    "cylerel.form.selectcontract.companySearchSecTypes",
                    SecType.joinCodes(secTypes.filterIsInstance<String>().toTypedArray())
                )
            }

            // The sec-type filter always holds only SecType.BAG.
            intent.putExtra(
                "cylerel.form.selectcontract.secTypeFilter",
                arrayOf(SecType.BAG.code)
            )

            intent.putExtra("cylerel.selectcontract.title", ResourceStrings.getString(R.string.SEARCH_TITLE_CONDITION))
            intent.putExtra("cylerel.activity.conidExchange", state.contractConidEx)

            resultLauncher.launch(intent)
            getOrCreateSubscription().dismissConditionTypeSearch()
        }

        state.attemptToAddConditionOverMaxLimitEvent?.let {
            maxConditionsReachedSnackbar.show()
            getOrCreateSubscription().dismissCancelDialog()
        }

        // The background switches to the bg_level_3 attribute colour whenever there are condition
        // cells.
        getView()?.setBackgroundColor(
            BaseUIUtil.getAttrColor(
                ctx,
                if (state.hasConditionCells) R.attr.bg_level_3 else android.R.attr.windowBackground
            )
        )

        // The list is replaced on every rendered state; the adapter works out the differences.
        adapter.submitList(state.list)

        // Done is enabled when the editor started non-empty or now has cells, and no market-data
        // placeholders remain. For example, starting empty with no cells disables it, and so does
        // any pending placeholder.
        btnDone.isEnabled = (!state.startedWithEmptyList
                || state.hasConditionCells) &&
                !getOrCreateSubscription().hasMarketDataPlaceholders()
    }

    /**
     * Without an activity it only logs. The JSON extra is added only when the built message has
     * conditions, but wasModified is always set before the activity finishes.
     */
    private fun returnWithResult() {
        val activity = activity ?: return logger().err("FragmentActivity was null inside ${loggerName()}")
        val data = Intent()
        val message = getOrCreateSubscription().buildMessage()
        if (!message.details.conditionList.isEmpty()) {
            // HTML escaping is off, so characters such as <, > and = stay literal in the JSON
            // instead of becoming unicode escapes.
            val gson = GsonBuilder()
                .disableHtmlEscaping()
                .create()
            data.putExtra(
                "cylerel.act.order.orderData.conditions.json",
                gson.toJson(message)
            )
        }
        data.putExtra("cylerel.act.order.orderData.conditions.wasModified", getOrCreateSubscription().hasChanges())
        // The result is set before finish so the caller receives it; RequestCodes.ORDER_CONDITIONS
        // is passed as the result code.
        activity.setResult(RequestCodes.ORDER_CONDITIONS, data)
        // The update toast shows only when an existing set of conditions was changed, not when the
        // editor started empty.
        if (getOrCreateSubscription().hasChanges() && !getOrCreateSubscription().state.startedWithEmptyList) {
            Toast.makeText(
                activity,
                ResourceStrings.getString(R.string.ORDER_CONDITIONS_UPDATED),
                Toast.LENGTH_SHORT
            ).show()
        }
        activity.finish()
    }

    /**
     * The current device-zone time is moved to the condition's timezone to get the default date.
     * ZoneId.of throws on an invalid timezone id.
     */
    private fun showDatePickerDialogFragment(cellRefId: String, selectedDate: LocalDate?, timezone: String) {
        val defaultZonedDateTime = ZonedDateTime.of(LocalDateTime.now(),
            java.time.ZoneId.of(java.util.TimeZone.getDefault().id))
            .withZoneSameInstant(java.time.ZoneId.of(timezone))

        // This keeps the target zone's wall-clock time but labels it with the device zone. For
        // example, with the device on UTC, a zone at UTC+5 and 10:00 now, 15:00 is kept and read
        // as 15:00 UTC.
        val defaultTimeInLocalTimezone = defaultZonedDateTime.withZoneSameLocal(java.time.ZoneId.of(java.util.TimeZone.getDefault().id))
        // toEpochSecond drops the sub-second part, so the millis are always whole seconds.
        val defaultTimeInEpochMillis = defaultTimeInLocalTimezone.toEpochSecond() * 1000

        // Each field of the default date is used only when no date was selected.
        val year = selectedDate?.year ?: defaultZonedDateTime.year
        val month = selectedDate?.monthValue ?: defaultZonedDateTime.monthValue
        val day = selectedDate?.dayOfMonth ?: defaultZonedDateTime.dayOfMonth
        // Skipped when a date picker with this tag is already showing, so repeated events do not
        // stack dialogs.
        if (childFragmentManager.findFragmentByTag("DatePickerDialogFragment") == null) {
            val fragment = DatePickerDialogFragment.newInstance(
                DatePickerDialogParams(
                    cellRefId = cellRefId,
                    year = year,
                    month = month,
                    dayOfMonth = day,
                    defaultTimeInEpochMillis = defaultTimeInEpochMillis
                )
            )

            fragment.show(childFragmentManager, "DatePickerDialogFragment")
        }
    }

    /**
     * A selected time is used as it is; without one, the current time in the given timezone is the
     * default.
     */
    private fun showTimePickerDialogFragment(cellRefId: String, selectedTime: LocalTime?, timezone: String) {
        val hour: Int
        val minutes: Int
        if (selectedTime != null) {
            hour = selectedTime.hour
            minutes = selectedTime.minute
        } else {
            val defaultZonedDateTime = ZonedDateTime.of(LocalDateTime.now(),
                java.time.ZoneId.of(java.util.TimeZone.getDefault().id))
                .withZoneSameInstant(java.time.ZoneId.of(timezone))
            hour = defaultZonedDateTime.hour
            minutes = defaultZonedDateTime.minute
        }

        // As with the date picker, an already showing time picker with this tag is not duplicated.
        if (childFragmentManager.findFragmentByTag("TimePickerDialogFragment") == null) {
            val fragment = TimePickerDialogFragment.newInstance(
                TimePickerDialogParams(
                    cellRefId = cellRefId,
                    hour = hour,
                    minute = minutes
                )
            )

            fragment.show(childFragmentManager, "TimePickerDialogFragment")
        }
    }
}
