/*
 * Turns the conditions screen's item list into RecyclerView rows built entirely in code, with one
 * row shape for each IConditionItem item type. ListAdapter compares each new list with the old one
 * by class and id, and rebinds only the rows whose content changed. Rows keep no state of their
 * own. Taps, text edits and switch changes go to the AdapterListener as calls keyed by the cell's
 * conditionId, and the rows then show whatever the next submitted list holds. CellHolder builds
 * one fixed set of views for every condition type and hides the parts a given type does not use.
 */
package cylerel.activity.orders.orderconditions

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cylerel.app.R
import res.StringIds
import strings.ResourceStrings
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The rows of the order conditions screen (OrderConditionsSubscription.buildItems: header,
 * banners, groups of condition cells with their AND / OR toggles, the conditions that can be
 * added, the outside-hours switch). The rows are plain views built here; every user action goes to
 * the [AdapterListener] (the subscription), which publishes a new list.
 */
class OrderConditionsAdapter(private val context: Context, private val listener: AdapterListener) :
    ListAdapter<Any, OrderConditionsAdapter.RowHolder>(DIFF) {

    /** What the rows report back. Cells are named by their ref id (a condition cell's conditionId). */
    interface AdapterListener {
        fun addCondition(availableCondition: AvailableConditionItem, requiredContract: ContractSelection?)
        fun onAndItemClicked(itemRefId: String)
        fun onOrItemClicked(itemRefId: String)
        /**
         * The cell's remove button passes true here.
         */
        fun removeConditionCell(cellRefId: String, showConfirmation: Boolean)
        fun showDatePicker(cellRefId: String)
        fun showTimePicker(cellRefId: String)
        fun showPriceMethodSelector(cellRefId: String)
        /**
         * The params carry the new text and whether the empty-field error should still show.
         */
        fun onInputCellParamsChanged(cellRefId: String, newParams: OrderConditionsInputCell.InputCellParams)
        fun onSelectorParamsChanged(cellRefId: String, newParams: OrderConditionsSelector.SelectorParams)
        /**
         * The header's submit button passes true and its cancel button passes false.
         */
        fun onHeaderSelectorChanged(newParams: OrderConditionsSelector.SelectorParams)
        /** The keyboard's done action of an input: the screen closes the keyboard. */
        fun showErrorDialog()
        /**
         * No value is passed, so flipping the outside-hours state is left to the listener.
         */
        fun toggleExtHours()
    }

    companion object {
        /**
         * Two items are the same row when they have the same class and the same id. Content is
         * compared with equals, so a ConditionCellItem that keeps its id but has a new inputValue
         * is rebound in place. The one-shot plain classes compare by identity only.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Any>() {
            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
                oldItem.javaClass == newItem.javaClass && (oldItem as? IConditionItem)?.id == (newItem as? IConditionItem)?.id

            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
        }
        /**
         * Both formatters follow the device locale: the date uses the medium style and the time
         * uses the short style.
         */
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    }

    /**
     * The item type's ordinal is the view type, and onCreateViewHolder maps it back through
     * values(). Because of the cast, every item in the list must implement IConditionItem.
     */
    override fun getItemViewType(position: Int): Int =
        (getItem(position) as IConditionItem).itemType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val type = IConditionItem.ConditionItemType.values()[viewType]
        return when (type) {
            IConditionItem.ConditionItemType.CONDITION_CELL_PRICE,
            IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME,
            IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED,
            IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS,
            IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL -> CellHolder(row())
            // Placeholder rows show only a spinner. Their first child is not a TextView, so the
            // fallback branch in onBindViewHolder leaves them alone.
            IConditionItem.ConditionItemType.PLACEHOLDER -> RowHolder(row().apply { addView(ProgressBar(context)) })
            IConditionItem.ConditionItemType.ALLOW_EXT_HOURS -> RowHolder(row().apply { addView(CheckBox(context)) })
            // onBindViewHolder relies on this child order: the title at index 0, then the submit
            // button at 1 and the cancel button at 2.
            IConditionItem.ConditionItemType.HEADER -> RowHolder(row().apply {
                addView(TextView(context))
                addView(Button(context))
                addView(Button(context))
            })
            else -> RowHolder(row().apply { addView(TextView(context)) })
        }
    }

    /**
     * Every row is a vertical stack with 12dp of horizontal padding and 6dp of vertical padding;
     * at density 2.0 that is 24px and 12px.
     */
    private fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = getItem(position)
        val root = holder.itemView as LinearLayout
        when (item) {
            is ConditionCellItem -> (holder as CellHolder).bind(item)
            is ConditionHeaderItem -> {
                (root.getChildAt(0) as TextView).text = ResourceStrings.getString(
                    if (item.isCancelOrder) StringIds.conditions_cancel_order else StringIds.conditions_submit_order
                )
                // Submit (first option) / cancel (second option); only offered for a new order that allows it.
                val choosable = item.allowConditionalCancellation && !item.isModifyMode
                // The submit option is selected when the order is not a cancel order. Both buttons
                // are disabled when conditional cancel is not allowed or the screen is in modify
                // mode.
                bindOption(root.getChildAt(1) as Button, StringIds.conditions_submit_order, !item.isCancelOrder, choosable) {
                    listener.onHeaderSelectorChanged(OrderConditionsSelector.SelectorParams(true))
                }
                bindOption(root.getChildAt(2) as Button, StringIds.conditions_cancel_order, item.isCancelOrder, choosable) {
                    listener.onHeaderSelectorChanged(OrderConditionsSelector.SelectorParams(false))
                }
            }
            is AvailableConditionItem -> (root.getChildAt(0) as TextView).apply {
                // Tapping an available condition adds it without a contract; the listener is
                // called with null for the contract.
                text = "+ " + item.orderConditionType.availableConditionRowTitle()
                setOnClickListener { listener.addCondition(item, null) }
            }
            is AndOrItem -> (root.getChildAt(0) as TextView).apply {
                text = ResourceStrings.getString(if (item.isAndItem) StringIds.condition_and else StringIds.condition_or)
                gravity = Gravity.CENTER_HORIZONTAL
                // An inactive toggle is drawn at 40% opacity but stays tappable unless andState is
                // set.
                alpha = if (item.isActive) 1f else 0.4f
                // In modify mode the toggles only show the existing conjunctions.
                setOnClickListener(if (item.andState) null else View.OnClickListener {
                    if (item.isAndItem) listener.onAndItemClicked(item.itemRefId) else listener.onOrItemClicked(item.itemRefId)
                })
            }
            is OrderConditionsInfoBanner -> (root.getChildAt(0) as TextView).text = item.desc
            is ModificationDisclaimerItem -> (root.getChildAt(0) as TextView).text =
                ResourceStrings.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_V2)
            is AllowExtHoursItem -> (root.getChildAt(0) as CheckBox).apply {
                // The old listener is removed first so that setting isChecked below does not call
                // toggleExtHours while the row is rebound.
                setOnCheckedChangeListener(null)
                text = String.format(ResourceStrings.getString(StringIds.conditions_outside_rth),
                    ResourceStrings.getString(if (item.enabledState) StringIds.conditions_allowed else StringIds.conditions_not_allowed))
                isChecked = item.enabledState
                isEnabled = item.isSelectable
                // The checked value is ignored, so each user change is reported as a single
                // toggle.
                setOnCheckedChangeListener { _, _ -> listener.toggleExtHours() }
            }
            // Group edges, the GFIS row: no content of their own.
            else -> (root.getChildAt(0) as? TextView)?.text = null
        }
    }

    /**
     * Tapping the option that is already selected does nothing, so the listener only hears actual
     * changes.
     */
    private fun bindOption(button: Button, textId: Int, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
        button.text = ResourceStrings.getString(textId)
        button.isSelected = selected
        button.alpha = if (selected) 1f else 0.5f
        button.isEnabled = enabled
        button.setOnClickListener { if (!selected) onClick() }
    }

    open class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A condition cell: its header (and market data), the "<=" / ">=" choice, the value input (or
     * date and time pickers, or the instrument), the trigger method and remove buttons.
     */
    inner class CellHolder(private val root: LinearLayout) : RowHolder(root) {
        private val header = TextView(context)
        private val marketData = TextView(context)
        private val lte = Button(context)
        private val gte = Button(context)
        private val input = EditText(context)
        private val unit = TextView(context)
        private val date = Button(context)
        private val time = Button(context)
        private val triggerMethod = Button(context)
        private val remove = Button(context)
        private var cell: ConditionCellItem? = null
        /**
         * This flag is true while bind runs, so the text watcher ignores the setText that bind
         * does itself.
         */
        private var binding = false

        init {
            // The selector row and the value row are horizontal, which is the LinearLayout
            // default. Hiding lte's parent in bind hides both comparison buttons at once.
            val selector = LinearLayout(context).apply { addView(lte); addView(gte) }
            val value = LinearLayout(context).apply { addView(input); addView(unit); addView(date); addView(time) }
            listOf(header, marketData, selector, value, triggerMethod, remove).forEach { root.addView(it) }
            lte.text = "\u2264"
            gte.text = "\u2265"
            remove.text = ResourceStrings.getString(StringIds.remove)
            input.imeOptions = EditorInfo.IME_ACTION_DONE
            input.minEms = 6
            input.setSingleLine()
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // The cell is null until the first bind, and edits before that are dropped.
                override fun afterTextChanged(s: Editable?) {
                    val item = cell ?: return
                    if (binding) return
                    val text = s?.toString().orEmpty()
                    // An error shown stays until the value is filled in.
                    listener.onInputCellParamsChanged(item.conditionId,
                        OrderConditionsInputCell.InputCellParams(text, item.showError && text.isEmpty()))
                }
            })
            // This returns false, so the action is not consumed and the view's own handling of the
            // done action still runs.
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) listener.showErrorDialog()
                false
            }
            // The less-or-equal button passes true and the greater-or-equal button passes false.
            lte.setOnClickListener { cell?.let { listener.onSelectorParamsChanged(it.conditionId, OrderConditionsSelector.SelectorParams(true)) } }
            gte.setOnClickListener { cell?.let { listener.onSelectorParamsChanged(it.conditionId, OrderConditionsSelector.SelectorParams(false)) } }
            date.setOnClickListener { cell?.let { listener.showDatePicker(it.conditionId) } }
            time.setOnClickListener { cell?.let { listener.showTimePicker(it.conditionId) } }
            triggerMethod.setOnClickListener { cell?.let { listener.showPriceMethodSelector(it.conditionId) } }
            remove.setOnClickListener { cell?.let { listener.removeConditionCell(it.conditionId, true) } }
        }

        fun bind(item: ConditionCellItem) {
            binding = true
            cell = item
            val type = item.conditionType
            val param = item.orderConditionUIParam
            header.text = type.conditionCellItemHeader()
            marketData.text = type.getMarketDataSpannable(item, context)
            marketData.visibility = if (marketData.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            val selector = type.hasGteLteSelector()
            (lte.parent as View).visibility = if (selector) View.VISIBLE else View.GONE
            // Only the exact strings "<=" and ">=" select a button. A null or other valueOp leaves
            // both at half opacity.
            lte.isSelected = param.valueOp == "<="
            gte.isSelected = param.valueOp == ">="
            lte.alpha = if (lte.isSelected) 1f else 0.5f
            gte.alpha = if (gte.isSelected) 1f else 0.5f

            val isDateTime = type == OrderConditionType.DATE_TIME
            val isInstrument = type == OrderConditionType.INSTRUMENTS_TRADED
            input.visibility = if (isDateTime || isInstrument) View.GONE else View.VISIBLE
            date.visibility = if (isDateTime) View.VISIBLE else View.GONE
            time.visibility = if (isDateTime) View.VISIBLE else View.GONE
            if (isDateTime) {
                // Before a date or time is picked, the buttons show title strings instead of a
                // value.
                date.text = param.date?.format(DATE_FORMAT) ?: ResourceStrings.getString(StringIds.DATE_TIME_CONDITION_TITLE)
                time.text = param.time?.format(TIME_FORMAT) ?: ResourceStrings.getString(StringIds.timeTriggerLabel)
            } else if (!isInstrument) {
                val inputType = type.inputCellInputType(param)
                // A value of -1 means the type gives no input type. The input type is only set
                // when it differs, so a rebind does not reapply it.
                if (inputType != -1 && input.inputType != inputType) input.inputType = inputType
                // When the type gives no filters, the array is set to empty, which clears any
                // filters left over from a recycled cell of another type.
                input.filters = type.getInputCellInputFilters(param)?.toTypedArray() ?: arrayOf<InputFilter>()
                input.hint = type.inputCellPlaceHolderText(param)
                val text = item.inputValue.orEmpty()
                // The text is only written when it differs, because rewriting the same text while
                // the user types would reset the cursor.
                if (input.text.toString() != text) input.setText(text)
            }
            unit.text = type.inputCellUnitString()
            unit.visibility = if (unit.text.isNullOrEmpty() || isDateTime || isInstrument) View.GONE else View.VISIBLE
            // For an instrument cell, the header becomes the type header followed by the symbol
            // and sec type, joined by spaces. Null parts are skipped, so a cell with no sec type
            // shows only the header and the symbol.
            if (isInstrument) header.text = listOfNotNull(type.conditionCellItemHeader(), param.tradeSymbol, param.tradeSecType).joinToString(" ")
            input.error = if (item.showError && !isDateTime) ResourceStrings.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2) else null
            // An empty error string marks the date button with the error icon but no message.
            if (isDateTime && item.showError) date.error = "" else date.error = null

            val methods = item.marketDataParam.availablePriceTriggerMethodIds
            // The trigger method button needs both the cell's flag and at least one available
            // method. Its text falls back to the first available method while the param has none.
            triggerMethod.visibility = if (item.triggerMethodVisible && !methods.isNullOrEmpty()) View.VISIBLE else View.GONE
            triggerMethod.text = param.triggerMethodId ?: methods?.firstOrNull()
            // The flag is cleared only after all views are set, so later user edits reach the
            // listener again.
            binding = false
        }
    }
}
