/*
 * Builds the option chain screen in code: header, market hours, a scrolling row of expirations,
 * call and put buttons, the picked count, a progress bar and a scrolling list of strike check
 * boxes. The subscription is made from the arguments the activity passed. The public update
 * methods redraw from what they are given or from the subscription's current page, and each checks
 * its view field, which onDestroyViewGuarded clears. The user's picks go back to the subscription
 * through setSide, selectExpiration, toggleContractSelection and changeExchange.
 */
package cylerel.impact.options

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.contract.ConidExchange
import chain.ComboIdentifier
import chain.OptionChain
import chain.OptionExpiration
import control.Record
import cylerel.activity.base.BaseFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import fields.FieldIds

/**
 * The option chain of an underlying: its expirations (one picked), the strikes of the picked
 * expiration on the call or put side, and the legs the user picked (up to six). The data and the
 * rules live in ImpactOptionChainSubscription; this screen draws them and passes the user's picks.
 */
class ImpactOptionChainFragment : BaseFragment<ImpactOptionChainSubscription>() {

    private var m_header: TextView? = null
    private var m_marketHours: TextView? = null
    private var m_expirations: LinearLayout? = null
    private var m_strikes: LinearLayout? = null
    private var m_selectedCount: TextView? = null
    private var m_progress: ProgressBar? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any?): ImpactOptionChainSubscription {
        val args = requireArguments()
        // Bundle.getInt gives 0 for a missing key, so containsKey keeps "no count" (null) apart
        // from a count of 0.
        val comboLegCount = if (args.containsKey(ImpactOptionChainActivity.COMBO_LEG_COUNT)) args.getInt(ImpactOptionChainActivity.COMBO_LEG_COUNT) else null
        val subscription = ImpactOptionChainSubscription(key, conidEx(), args.getString(ImpactOptionChainActivity.PRIMARY_CONIDEX), comboLegCount,
            args.getString(ImpactOptionChainActivity.SECONDARY_CONIDEX))
        // A MODE name is turned back into the enum; without one the subscription keeps its own
        // mode.
        args.getString(ImpactOptionChainActivity.MODE)?.let { subscription.mode = ImpactOptionChainSubscription.Mode.valueOf(it) }
        return subscription
    }

    /** The underlying's conid@exchange the screen was opened for. */
    fun conidEx(): String = requireArguments().getString(ImpactOptionChainActivity.CONIDEX)!!

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        m_header = TextView(context).apply { setTypeface(typeface, Typeface.BOLD) }
        m_marketHours = TextView(context)
        m_expirations = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val sides = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        sides.addView(Button(context).apply {
            setText(R.string.option_chain_calls)
            // Both side buttons only forward the side; without a subscription a tap does nothing.
            setOnClickListener { getSubscription()?.setSide(ImpactOptionChainSubscription.Side.CALL) }
        })
        sides.addView(Button(context).apply {
            setText(R.string.option_chain_puts)
            setOnClickListener { getSubscription()?.setSide(ImpactOptionChainSubscription.Side.PUT) }
        })
        m_selectedCount = TextView(context)
        m_progress = ProgressBar(context).apply { visibility = View.GONE }
        m_strikes = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(m_header)
        root.addView(m_marketHours)
        root.addView(HorizontalScrollView(context).apply { addView(m_expirations) })
        root.addView(sides)
        root.addView(m_selectedCount)
        root.addView(m_progress)
        // Height 0 with weight 1 lets the strikes list take the height the other rows leave.
        root.addView(ScrollView(context).apply { addView(m_strikes) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Makes sure the subscription exists once the view does.
        getOrCreateSubscription()
        if (requireArguments().getBoolean(ImpactOptionChainActivity.OPEN_SETTINGS)) {
            // The flag is cleared in the arguments before the dialog opens, so a recreated view
            // does not open it again.
            requireArguments().putBoolean(ImpactOptionChainActivity.OPEN_SETTINGS, false)
            showExchangeSettings()
        }
    }

    override fun onDestroyViewGuarded() {
        // With the views null, the update methods return early until a new view is made.
        m_header = null
        m_marketHours = null
        m_expirations = null
        m_strikes = null
        m_selectedCount = null
        m_progress = null
    }

    fun updateFromRecord(record: Record) {
        // Joins symbol and last price with a space, skipping nulls: "ABC 12.30", or just "ABC"
        // with no price.
        m_header?.text = listOfNotNull(record.symbol(), record.lastPrice()).joinToString(" ")
    }

    fun updateFromOptionRecord(record: Record) {
        m_marketHours?.text = record.getString(FieldIds.TRADING_HOURS) ?: ""
    }

    fun showProgressBar() {
        m_progress?.visibility = View.VISIBLE
    }

    fun updateSelectedCount() {
        // Zero when there is no subscription; the count fills the option_chain_selected string.
        val count = getSubscription()?.selectedContracts?.size ?: 0
        m_selectedCount?.text = getString(R.string.option_chain_selected, count)
    }

    fun onExpirationsLoaded(expirations: List<OptionExpiration>, selected: OptionExpiration?, chain: OptionChain?) {
        // Rebuilds the row from scratch: the expiration equal to selected is bold, and a tap asks
        // the subscription to select that one.
        val container = m_expirations ?: return
        container.removeAllViews()
        expirations.forEach { expiration ->
            container.addView(TextView(container.context).apply {
                text = expiration.date()
                // Raw pixel padding, not scaled by density.
                setPadding(16, 8, 16, 8)
                if (expiration == selected) setTypeface(typeface, Typeface.BOLD)
                setOnClickListener { getSubscription()?.selectExpiration(expiration) }
            })
        }
        // The activity title shows the chain's exchange, or nothing when there is no chain.
        activity?.title = chain?.exchange() ?: ""
    }

    /** Draws the current page's strikes; staying keeps the picked contract's row in view. */
    fun reloadContracts(staying: Boolean) {
        // The progress bar shown by showProgressBar is hidden once strikes are drawn.
        m_progress?.visibility = View.GONE
        val container = m_strikes ?: return
        val subscription = getSubscription() ?: return
        container.removeAllViews()
        var keep: View? = null
        // Draws only the current page's rows, each read as an OptionContractKey.
        subscription.pageTracker().currentPage()?.rows()?.forEach { row ->
            val key = row as ImpactOptionChainSubscription.OptionContractKey
            val view = CheckBox(container.context).apply {
                text = "${key.strike} ${key.currency}"
                isChecked = key.isSelected
                // Fires on check and uncheck alike; onStrikeClicked decides the box's final state.
                setOnCheckedChangeListener { _, _ -> onStrikeClicked(key, this) }
            }
            container.addView(view)
            // The secondary row always wins; the primary row is kept only when nothing is kept
            // yet, so with both on the page the secondary one is scrolled to.
            if (key == subscription.secondaryRow || (keep == null && key == subscription.primaryRow)) keep = view
        }
        // Posted so the scroll runs after layout gives the box its size; the rectangle is in the
        // box's own coordinates.
        if (staying) keep?.let { view -> container.post { view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height)) } }
    }

    private fun onStrikeClicked(key: ImpactOptionChainSubscription.OptionContractKey, view: CheckBox) {
        val subscription = getSubscription() ?: return
        // The subscription may not take the pick (the legs are capped at six), so the box and key
        // follow getSelectedContract rather than the tap.
        subscription.toggleContractSelection(key.conidExchange())
        val selected = subscription.getSelectedContract(key.conidExchange()) != null
        key.isSelected = selected
        // The box is changed only when it differs from the subscription's state.
        if (view.isChecked != selected) view.isChecked = selected
        updateSelectedCount()
    }

    /** The combo of the picked legs: its description and the number of legs it was asked for. */
    fun displayMultiLegOptionDetailBottomSheet(comboIdentifier: ComboIdentifier, comboLegs: List<*>, displayMode: ImpactOptionChainSubscription.ComboDisplayMode, comboLegCount: Int) {
        // The message shows the combo's conid@exchange, legs held against legs asked and the
        // display mode, e.g. two of four legs reads "(2/4, mode)".
        val activity = activity ?: return
        AlertDialog.Builder(activity)
            .setTitle(comboIdentifier.description())
            .setMessage("${comboIdentifier.conidEx()} (${comboLegs.size}/$comboLegCount, $displayMode)")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The chain's exchange: a new one reloads the chain and is kept for this underlying. */
    private fun showExchangeSettings() {
        val activity = activity ?: return
        // Opens with the current exchange filled in; OK passes the trimmed text to changeExchange
        // and Cancel changes nothing.
        val input = EditText(activity).apply { setText(getSubscription()?.exchange ?: "") }
        AlertDialog.Builder(activity)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> getSubscription()?.changeExchange(input.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
