/*
 * Shows a one-cancels-another order group as a list: one row per member order, then an add-order
 * row, an advanced settings row only when there is more than one order, a footer with a help link,
 * and a blank trailing row. updateOrders replaces the whole list, and notifyConidChanged redraws
 * only the rows for one contract. The view holders pass user actions to OcaAdapterListener. The
 * settings row reads and writes the group type on the OcaGroupManager singleton, then calls
 * onGroupTypeUpdated. Row positions are counted from orders.size, so getItemCount and
 * getItemViewType must stay in step.
 */
package cylerel.activity.orders.oca

import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import control.Control
import cylerel.activity.portfolio.BaseTradeLaunchpadFragment
import cylerel.app.R
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.ui.component.LinkTextView
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.TrackingUtil
import orders.OcaGroupManager
import orders.OneCancelsAnotherGroupType
import orders.OrderGroupMember
import strings.ResourceStrings as StringResources
import util.StringUtils
import utils.DeviceUtils
import utils.inflate
import app.contract.ConidExchange

class OcaChildOrderAdapter(val listener: OcaAdapterListener) :
    RecyclerView.Adapter<OcaChildOrderAdapter.BaseOrderViewHolder>() {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_ORDER = 0
        private const val VIEW_TYPE_ADD_ORDER = 1
        private const val VIEW_TYPE_SETTINGS = 2
        private const val VIEW_TYPE_FOOTER = 3
        private const val VIEW_TYPE_EMPTY = 4
    }

    /**
     * Member orders owned by this adapter; adapter positions 0 until orders.size map one to one
     * onto this list.
     */
    private val orders = mutableListOf<OrderGroupMember>()

    /**
     * Decides whether the advanced settings row exists, so it changes both the item count and the
     * position of every trailing row.
     */
    fun hasMultipleOrders(): Boolean = orders.size > 1

    /**
     * Rows past the orders only need binding for the add-order row, whose Buy/Sell buttons show
     * for 0 to 4 orders and hide at 5. Settings, footer and empty rows set themselves up once in
     * init.
     */
    fun bindItem(holder: BaseOrderViewHolder, position: Int) {
        // The cast holds because getItemViewType gives VIEW_TYPE_ORDER for every position below
        // orders.size.
        if (position < orders.size) {
            (holder as OrderViewHolder).bindOrder(orders[position])
        } else {
            when (getItemViewType(position)) {
                VIEW_TYPE_ADD_ORDER -> {
                    (holder as AddOrderViewHolder).setButtonsVisible(orders.size < 5)
                }
            }
        }
    }

    /**
     * Unknown view types fall back to an order row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseOrderViewHolder {
        return when (viewType) {
            VIEW_TYPE_ORDER -> OrderViewHolder(parent, listener)
            VIEW_TYPE_ADD_ORDER -> AddOrderViewHolder(parent, listener)
            VIEW_TYPE_SETTINGS -> AdvancedSettingsViewHolder(parent, listener)
            VIEW_TYPE_FOOTER -> FooterViewHolder(parent)
            VIEW_TYPE_EMPTY -> EmptyViewHolder(parent)
            else -> OrderViewHolder(parent, listener)
        }
    }

    /**
     * Replaces the contents rather than the list reference, then redraws every row, because any
     * change in size also moves the trailing rows.
     */
    fun updateOrders(updatedOrders: List<OrderGroupMember>) {
        orders.clear()
        orders.addAll(updatedOrders)
        notifyDataSetChanged()
    }

    /**
     * Compares contract ids as strings and notifies every matching index, so a contract that
     * appears twice refreshes both rows.
     */
    fun notifyConidChanged(conidEx: String) {
        for (i in orders.indices) {
            if (StringUtils.equals(orders[i].contract.conidEx(), conidEx)) {
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Extra rows are add, footer and empty, plus settings when there are two or more orders: 0
     * orders give 3 rows, 1 gives 4, 3 give 7.
     */
    override fun getItemCount(): Int =
        if (hasMultipleOrders()) orders.size + 4 else orders.size + 3

    /**
     * With 2 orders the positions are 0 and 1 for orders, 2 for add, 3 for settings, 4 for footer
     * and 5 for empty.
     */
    override fun getItemViewType(position: Int): Int {
        val ordersSize = orders.size
        return if (hasMultipleOrders()) {
            when (position) {
                ordersSize -> VIEW_TYPE_ADD_ORDER
                ordersSize + 1 -> VIEW_TYPE_SETTINGS
                ordersSize + 2 -> VIEW_TYPE_FOOTER
                ordersSize + 3 -> VIEW_TYPE_EMPTY
                else -> VIEW_TYPE_ORDER
            }
        } else {
            // With 0 or 1 orders there is no settings row, so the footer moves up to ordersSize +
            // 1.
            when (position) {
                ordersSize -> VIEW_TYPE_ADD_ORDER
                ordersSize + 1 -> VIEW_TYPE_FOOTER
                ordersSize + 2 -> VIEW_TYPE_EMPTY
                else -> VIEW_TYPE_ORDER
            }
        }
    }

    override fun onBindViewHolder(holder: BaseOrderViewHolder, position: Int) {
        bindItem(holder, position)
    }

    abstract class BaseOrderViewHolder(parent: ViewGroup,
                                       layoutId: Int) : RecyclerView.ViewHolder(parent.inflate(layoutId))

    class OrderViewHolder(parent: ViewGroup,
                          private val listener: OcaAdapterListener) : BaseOrderViewHolder(parent, R.layout.oca_order_item) {

        private val logoView = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val editButton = itemView.findViewById<ImageView>(R.id.ivEdit)
        private val deleteButton = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val labelView = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val tertiaryLabel = itemView.findViewById<TextView>(R.id.tvLabelTertiary)
        private val connector = itemView.findViewById<View>(R.id.connector)

        private fun onEditClicked(order: OrderGroupMember, view: View) {
            listener.editOcaChildOrder(order)
        }

        private fun onDeleteClicked(order: OrderGroupMember, view: View) {
            listener.discardOcaChildOrder(order)
        }

        /**
         * Looks up a display record through the Control singleton. The !! throws if no record is
         * built. Click listeners are set again on every bind so they capture this order rather
         * than the one a recycled holder last showed.
         */
        fun bindOrder(order: OrderGroupMember) {
            val conidEx = order.contract.conidEx()
            val record = Control.getInstance().buildRecordForRequest(order.contract.conidExchange())
            val context = itemView.context

            val conidExchange = conidEx

            loadLogo(logoView, conidExchange)

            val primarySymbol = DeviceUtils.primaryLabel(record!!)

            val secondarySymbol = BaseUIUtil.secondaryLabel(context, record)
            labelView.text = DeviceUtils.buildLabel(primarySymbol,
                    secondarySymbol, context!!)

            val exchangeInfo = DeviceUtils.tertiaryLabel(record, context)
            tertiaryLabel.text = exchangeInfo
            // Edit, delete and the connector line show only for non-parent members, so the parent
            // order cannot be edited or removed from here.
            editButton.visibility = if (!order.isParent) View.VISIBLE else View.GONE
            editButton.setOnClickListener { onEditClicked(order, it) }
            deleteButton.visibility = if (!order.isParent) View.VISIBLE else View.GONE
            deleteButton.setOnClickListener { onDeleteClicked(order, it) }
            connector.visibility = if (!order.isParent) View.VISIBLE else View.GONE
        }

        /**
         * Shows a bitmap if the loader has one, otherwise a placeholder.
         */
        fun loadLogo(view: ImageView, conidExchange: String) {
            val conidEx = ConidExchange(conidExchange)
            // set when the loader delivers a bitmap synchronously
            var imageLoaded = false
            CompanyLogoLoader.getInstance().loadLogo(
                    conidEx.conid(),
                    BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE,
                    conidExchange.hashCode(),
            ) { bitmap: Bitmap? ->
                if (bitmap != null) {
                    imageLoaded = true
                    view.setImageBitmap(bitmap)
                }
            }
            // Runs right after loadLogo returns, so only a synchronous delivery prevents the
            // placeholder.
            if (!imageLoaded) {
                view.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * Footer content is static, so it is filled once at creation instead of on bind.
     */
    class FooterViewHolder(parent: ViewGroup) : BaseOrderViewHolder(parent, R.layout.oca_order_footer_item) {
        init {
            val linkView = itemView.findViewById<LinkTextView>(R.id.text)
            // The string resource is treated as HTML so it can carry the link that LinkTextView
            // handles.
            linkView?.text = Html.fromHtml(
                    StringResources.getString(R.string.OCA_GETTING_STARTED_DESC),
                    Html.FROM_HTML_MODE_LEGACY
            )
            linkView?.linkClickCallback({
                TrackingUtil.openPage("oca_mobile", StringResources.getString(R.string.ONE_CANCELS_ANOTHER))
            }, true)
        }
    }

    /**
     * Blank last row with no binding.
     */
    class EmptyViewHolder(parent: ViewGroup) : BaseOrderViewHolder(parent, R.layout.gfis_row)

    /**
     * Lets the user start a new child order. The side is passed as 'B' for the Buy button and 'S'
     * for the Sell button.
     */
    class AddOrderViewHolder(parent: ViewGroup, private val listener: OcaAdapterListener) :
            BaseOrderViewHolder(parent, R.layout.oca_add_order_item) {
        private val buttonContainer = itemView.findViewById<View>(R.id.btnContainer)
        private val connector = itemView.findViewById<View>(R.id.connector)

        init {
            itemView.findViewById<View>(R.id.tvBuy).setOnClickListener {
                listener.openOcaChildOrderScreen('B')
            }
            itemView.findViewById<View>(R.id.tvSell).setOnClickListener {
                listener.openOcaChildOrderScreen('S')
            }
        }

        /**
         * The connector line is hidden together with the buttons, so the last order row ends
         * without a line pointing to nothing.
         */
        fun setButtonsVisible(visible: Boolean) {
            buttonContainer.visibility = if (visible) View.VISIBLE else View.GONE
            connector.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Lets the user choose between cancelling and reducing the other orders on fill, with an
     * overfill switch that applies only to reduce.
     */
    class AdvancedSettingsViewHolder(parent: ViewGroup,
                                     private val listener: OcaAdapterListener) :
            BaseOrderViewHolder(parent, R.layout.oca_advanced_settings_item) {
        private val typeSpinner = itemView.findViewById<Spinner>(R.id.spinner)
        private val separator = itemView.findViewById<View>(R.id.separator)
        private val overfillContainer = itemView.findViewById<View>(R.id.overfillProtection)
        private val overfillSwitch = itemView.findViewById<SwitchMaterial>(R.id.switchOverfillProtection)
        private val onFillIcon = itemView.findViewById<ImageView>(R.id.ivOnFill)
        private val overfillIcon = itemView.findViewById<ImageView>(R.id.ivOverfill)
        /**
         * Index 0 means cancel and index 1 means reduce. The init and applySelection code look
         * options up by index or by the cancelOnFill flag, so both cases are always covered.
         */
        private val options = arrayOf(
                CancelOption(
                        StringResources.getString(R.string.CANCEL_OTHER_ORDERS),
                        true
                ),
                CancelOption(
                        StringResources.getString(R.string.REDUCE_OTHER_ORDERS),
                        false
                )
        )
        /**
         * Draws the selected option in bold, both in the closed spinner and in its dropdown.
         */
        private val optionsAdapter = object : ArrayAdapter<CancelOption>(
                itemView.context, android.R.layout.simple_list_item_1, options
        ) {
            private fun styleView(position: Int, view: TextView): TextView {
                val option = getItem(position)
                view.text = option?.label
                // Compares against the spinner's current selection each time a row view is built.
                view.setTypeface(Typeface.create(view.typeface, if (typeSpinner.selectedItemPosition == position)
                    Typeface.BOLD
                else
                    Typeface.NORMAL))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                return styleView(position, view as TextView)
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                return styleView(position, view as TextView)
            }
        }

        /**
         * Sets the initial selection from the manager's current group type before attaching the
         * selection listener, so the row starts from the stored state.
         */
        init {
            onFillIcon.setOnClickListener { onFillInfoClicked(it) }
            overfillIcon.setOnClickListener { overfillInfoClicked(it) }
            typeSpinner.adapter = optionsAdapter
            // Every group type maps to exactly one option because isCancelOnFill is either true or
            // false.
            val index = options.indexOfFirst { it.cancelOnFill == groupType.isCancelOnFill }
            typeSpinner.setSelection(index, false)
            updateVisibility()
            overfillSwitch.setOnClickListener { onOverfillSwitchClicked(it) }
            typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    applySelection(position)
                    updateVisibility()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        private fun onFillInfoClicked(view: View) {
            listener.openFyiDialog(R.string.ON_FILL, R.string.ON_FILL_DESC)
        }

        private fun overfillInfoClicked(view: View) {
            listener.openFyiDialog(R.string.OVERFILL_PROTECTION, R.string.OVERFILL_PROTECTION_DESC)
        }

        /**
         * The switch toggles itself before this runs, so applySelection reads the new checked
         * state together with the current spinner choice.
         */
        private fun onOverfillSwitchClicked(view: View) {
            applySelection(typeSpinner.selectedItemPosition)
            updateVisibility()
        }

        /**
         * Overfill controls show only for reduce types. For example, ReduceOnFillNonBlock shows
         * them unchecked and ReduceOnFillWBlock shows them checked.
         */
        private fun updateVisibility() {
            val visible = !groupType.isCancelOnFill
            separator.visibility = if (visible) View.VISIBLE else View.GONE
            overfillContainer.visibility = if (visible) View.VISIBLE else View.GONE
            overfillSwitch.isChecked = visible && groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock
        }

        /**
         * Read from the singleton on each access, not cached, so it reflects changes made
         * anywhere.
         */
        val groupType: OneCancelsAnotherGroupType
            get() = OcaGroupManager.getInstance().groupType

        /**
         * A cancel option always maps to CancelOnFillWBlock, whatever the switch shows. A reduce
         * option maps to ReduceOnFillWBlock when the switch is checked and to ReduceOnFillNonBlock
         * when it is not. The !! throws for a position outside the two options.
         */
        fun applySelection(position: Int) {
            val option = optionsAdapter.getItem(position)!!
            val type = if (option.cancelOnFill) OneCancelsAnotherGroupType.CancelOnFillWBlock else {
                if (overfillSwitch.isChecked) OneCancelsAnotherGroupType.ReduceOnFillWBlock
                else OneCancelsAnotherGroupType.ReduceOnFillNonBlock
            }
            OcaGroupManager.getInstance().setGroupType(type)
            listener.onGroupTypeUpdated()
        }

        /**
         * Spinner entry. styleView sets label as the text directly, and cancelOnFill selects the
         * group type family.
         */
        class CancelOption(
                val label: String,
                val cancelOnFill: Boolean
        )
    }

    /**
     * Callbacks the hosting screen implements. title and description in openFyiDialog are string
     * resource ids.
     */
    interface OcaAdapterListener {
        fun editOcaChildOrder(order: OrderGroupMember)
        fun discardOcaChildOrder(order: OrderGroupMember)
        fun openOcaChildOrderScreen(side: Char)
        fun openFyiDialog(title: Int, description: Int)
        fun onGroupTypeUpdated()
    }
}
