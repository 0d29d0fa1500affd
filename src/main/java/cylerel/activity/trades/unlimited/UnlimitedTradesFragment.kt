/*
 * Shows a table of trades plus text fields for the trade count, the last update, and two profit
 * values, all fed by an AggTradeViewModel subscription. onCreateViewGuarded inflates the layout
 * and finds every view. onViewCreatedGuarded then builds the adapter on the recycler view, and
 * only after that registers the observers. Each observer writes a LiveData value into one of the
 * found views, so all views must be assigned before setObservers runs. onDestroyViewGuarded
 * detaches the adapter.
 */
package cylerel.activity.trades.unlimited

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.trades.AggTradeViewModel
import cylerel.activity.trades.BaseTradesFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.ui.table.TableLayout
import cylerel.shared.ui.table.TableLayouts
import cylerel.shared.ui.table.FixedColumnTableLayoutManager
import cylerel.shared.ui.table.ListItemDecoration
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView
import cylerel.shared.ui.table.TableAdapter
import cylerel.shared.util.BaseUIUtil
import strings.ResourceStrings

class UnlimitedTradesFragment : BaseTradesFragment<AggTradeViewModel>() {

    /**
     * Nullable so the adapter can be dropped along with the view: it is set in
     * onViewCreatedGuarded and cleared in onDestroyViewGuarded.
     */
    var m_adapter: UnlimitedTradesAdapter? = null
    var m_recyclerView: OneWayScrollPaceableRecyclerView? = null
    lateinit var m_progressBar: ProgressBar
    lateinit var m_interval: TextView
    lateinit var m_numOfTrades: TextView
    lateinit var m_pnl: TextView
    lateinit var m_pnlPerc: TextView

    /**
     * Row clicks are ignored; this empty listener is still handed to the recycler view.
     */
    val m_listItemClick = TableAdapter.RowClickListener { _, _ ->
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): AggTradeViewModel {
        return AggTradeViewModel(key)
    }

    private fun setObservers() {
        getOrCreateSubscription().run {
            // The first delivery of trades hides the spinner. A null list would throw here because
            // of the !!.
            trades.observe(viewLifecycleOwner) {
                m_progressBar.visibility = View.GONE
                // Uses ?. so that trades arriving while no adapter exists are skipped.
                m_adapter?.setItems(it!!)
            }
            filterState.observe(viewLifecycleOwner) { }
            tradeCount.observe(viewLifecycleOwner){
                m_numOfTrades.text = ResourceStrings.formatString(R.string.NUM_OF_TRADES, it)
            }
            lastUpdated.observe(viewLifecycleOwner){
                m_interval.text = it
            }
            pnl.observe(viewLifecycleOwner){
                // The color is chosen from the same string form of the value that is displayed.
                m_pnl.setTextColor(BaseUIUtil.getColorForValue(it.toString(), m_pnl.context))
                m_pnl.text = it.toString()
            }
            pnlVisible.observe(viewLifecycleOwner){
                m_pnlPerc.setTextColor(BaseUIUtil.getColorForValue(it.toString(), m_pnlPerc.context))
                // The value is shown as a percentage by appending "%", e.g. 12.5 becomes "12.5%".
                m_pnlPerc.text = it.toString() + "%"
            }
        }
    }

    override fun filterChanged() {
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.unlimited_trades_fragment, container, false)
        // requireViewById throws if the id is missing from the inflated layout, rather than
        // returning null.
        m_recyclerView = view.requireViewById<OneWayScrollPaceableRecyclerView>(R.id.trades_list)
            .apply {
                // The max_scroll dimension is read in pixels and passed to the layout manager.
                layoutManager = FixedColumnTableLayoutManager(
                    context,
                    ResourceStrings.getDimensionPx(R.dimen.max_scroll)
                )

                // Enabling this setting can improve performance if we know that changes in content,
                // such as hiding or showing items, does not change the layout size of the RecyclerView
                setHasFixedSize(true)
                // With no item animator, adapter updates are drawn without change animations.
                itemAnimator = null
                addItemDecoration(ListItemDecoration(context))
                setOnRowClickListener(m_listItemClick)
                allowHorizontalScroll(false)
            }

        // The spinner stays visible until the trades observer first fires.
        m_progressBar =
            view.requireViewById<ProgressBar>(R.id.progress_bar).apply { visibility = View.VISIBLE }

        m_interval = view.requireViewById(R.id.interval)
        m_numOfTrades = view.requireViewById(R.id.num_of_trades)
        m_pnl = view.requireViewById(R.id.pnl)
        m_pnlPerc = view.requireViewById(R.id.pnl_perc)

        return view
    }

    override fun onDestroyViewGuarded() {
        // The recycler view's reference to the adapter is cleared first, then the fragment's own,
        // before the base cleanup runs.
        m_recyclerView?.adapter = null
        m_adapter = null
        super.onDestroyViewGuarded()
    }

    override fun onEnterParameterizedQueryContractSearch() {
        //NO-OP
    }

    override fun onExitFromParameterizedQueryContractSearch() {
        //NO-OP
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Precondition: onCreateViewGuarded must already have assigned m_recyclerView, otherwise
        // this throws.
        val recyclerView = m_recyclerView ?: throw IllegalStateException("RecyclerView is null")
        val itemLayout =
            TableLayouts.layoutOrEmpty("UNLIMITED_TRADES_ROW", TableLayout.LayoutType.TRADES)
        UnlimitedTradesAdapter(
            this,
            R.layout.unlimited_trades_row,
            R.layout.predefined_quote_row_fake,
            R.layout.table_header_row,
            itemLayout
        ).apply {
            // The adapter is attached and stored before any observer is registered, so the first
            // trades list reaches it.
            recyclerView.adapter = this
            attachTo(recyclerView)
            m_adapter = this
        }

        // This must come after the adapter setup above, or early updates would find m_adapter
        // null.
        setObservers()
    }

    override fun resetFilter() {
    }
}
