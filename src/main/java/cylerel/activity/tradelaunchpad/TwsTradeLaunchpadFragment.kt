/*
 * Runs the trade launchpad screen: a symbol search entry, a grid of toolbox tools, a list of
 * recent or most-active records with company logos, and the daily P&L figures. onCreateViewGuarded
 * creates the subscription before initUI builds the views. The onRecentListUpdated and
 * onPopularListUpdated callbacks then set the list label and refresh the adapter from the
 * subscription's record list. Resume registers the logo callback and the recurring-investment
 * listener and pause removes them again. Resume also attaches the recent list's layout manager,
 * because its grid size depends on the measured width of the parent view.
 */
package cylerel.activity.tradelaunchpad

import cylerel.shared.recurringinvestment.RecurringInvestmentChangeListener as ChangeListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broker.AppServices
import ibot.ChatLauncher
import conid.ConidKey
import contract.OptionsWizardMode
import contractdetails.ContractDetailsData
import control.Record
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.BaseFragment
import cylerel.activity.calendar.CalendarActivity
import cylerel.activity.ccpcloud.ScannersWebAppActivity
import cylerel.activity.main.RootContainerActivity
import cylerel.activity.mta.MtaActivity
import cylerel.activity.portfolio.BaseTradeLaunchpadFragment
import cylerel.activity.portfolio.PortfolioRecurringHost
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase
import cylerel.activity.scanners.ScannerFiltersActivity
import cylerel.activity.trades.TradingSettingsActivity
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.RoRwSwitchLogic
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.app.TaskExecutor
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.recurringinvestment.RecurringInvestmentManager
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.SelectContractIntents
import cylerel.shared.util.ValueConsumer
import app.broker.ActivityLauncher
import navigation.AccountNavigator
import portfolio.Partition
import remotefileloader.FileLoader
import app.contract.SecType
import ssoserver.AuthHeader
import strings.ResourceStrings
import util.StringUtils
import utils.LogUtils
import java.util.Collections

class TwsTradeLaunchpadFragment : BaseFragment<TradeLaunchpadSubscription>(), PortfolioRecurringHost, RootContainerActivity.RootFragment {

    /**
     * extraData is ignored, so the subscription is built from the key alone.
     */
    public override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): TradeLaunchpadSubscription =
        TradeLaunchpadSubscription(key)

    override fun getTitle(): String = ""
    override fun getCounterCallback(): RecurringInvestmentPortfolioBase.CounterCallback? = null

    private var recentPanel: View? = null
    private var recentLabel: TextView? = null
    private var recentRecycler: RecyclerView? = null
    private var recentAdapter: RecentTradesAdapter? = null

    private var toolboxGrid: GridLayout? = null

    private var dailyPnl: TextView? = null
    private var dailyPnlPerc: TextView? = null

    /**
     * Keyed by conidExch, with true once a logo has been requested. It is synchronized because
     * downloadIcons writes to it from a TaskExecutor task while updateFromRecord reads and writes
     * it from the fragment.
     */
    private val logoRequested: MutableMap<String, Boolean> = Collections.synchronizedMap(HashMap<String, Boolean>())

    /**
     * The background task works on a snapshot, so later changes to the subscription's list don't
     * affect it. Records with an empty company name are skipped. Each remaining record gets a logo
     * request whether or not one was made before. If TaskExecutor.instance() is null, nothing
     * runs.
     */
    private fun downloadIcons(records: List<Record>) {
        // download company icons
        val recordsCopy = ArrayList(records) // shallow copy used by the posted task
        TaskExecutor.instance()?.execute(Runnable {
            for (record in recordsCopy) {
                if (StringUtils.isNotEmpty(record.companyName())) {
                    CompanyLogoLoader.instance().requestLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                    logoRequested[record.conidExch()] = true
                }
            }
        })
    }

    /**
     * With no activity this logs and returns, so every view field stays null and the later
     * null-safe calls on them do nothing.
     */
    private fun initUI(view: View) {
        val activity = activity
        if (activity == null) {
            logger().err("FragmentActivity was null inside ${loggerName()}")
        }
        if (activity == null) {
            return
        }

        view.findViewById<View>(R.id.search_symbols).setOnClickListener {
            startActivity(SelectContractIntents.createBaseIntent(activity))
        }

        // setup view
        recentRecycler = view.findViewById(R.id.recents_list)

        val isPortraitMode = BaseUIUtil.isPortraitMode()
        val isMobile = BaseUIUtil.isMobile(activity)

        recentPanel = view.findViewById(R.id.recent_panel)
        recentLabel = view.findViewById(R.id.recent_label)
        recentRecycler?.setHasFixedSize(true)
        recentRecycler?.itemAnimator = null
        // The subscription is cast to RecurringInvestmentPortfolioBase for the adapter, and that
        // cast throws if the subscription is of another type.
        recentAdapter = RecentTradesAdapter(orCreateSubscription as RecurringInvestmentPortfolioBase, requireContext())
        recentAdapter?.setOnItemClickListener { _, obj, _ ->
            openContractDetails(obj as Record)
        }
        recentRecycler?.setAdapter(recentAdapter)

        toolboxGrid = view.findViewById(R.id.toolbox_grid_layout)
        // The grid gets 2 columns on a portrait tablet or a landscape phone, and 4 on a portrait
        // phone or a landscape tablet. For example, isPortraitMode true with isMobile false gives
        // 2.
        toolboxGrid?.setColumnCount(if (isPortraitMode && !isMobile || !isPortraitMode && isMobile) TOOLBOX_COLUMNS_COUNT_PORTRAIT else TOOLBOX_COLUMNS_COUNT_LANDSCAPE)
        initToolbox()
        dailyPnl = view.findViewById(R.id.daily_pnl)
        dailyPnlPerc = view.findViewById(R.id.daily_pnl_perc)
    }

    /**
     * Dispatches a tapped tool. BUY and SELL open order search with action 'B' or 'S', some tools
     * open account links through AccountNavigator, the rest start their own screens, and unlisted
     * types do nothing.
     */
    private fun onToolboxItemClick(context: Context, type: ToolboxToolType) {
        when (type) {
            ToolboxToolType.BUY ->
                startSearchScreenForOrder('B')
            ToolboxToolType.SELL ->
                startSearchScreenForOrder('S')
            ToolboxToolType.OPTION_CHAIN -> {
                // The option chain and the option wizard both pass "no_collapse". They differ in
                // the wizard mode extra: DO_NOT_ADD here, and REPLACE_OPTION_CHAIN for the wizard.
                val sci = ActivityLauncher.createOptionChainIntent(requireActivity()).apply {
                    putExtra("no_collapse", "true")
                    putExtra("cylerel.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.id)
                }
                startActivity(sci)
            }
            ToolboxToolType.OPTION_WIZARD -> {
                val oci = ActivityLauncher.createOptionWizardIntent(requireActivity(), ResourceStrings.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD)).apply {
                    putExtra("no_collapse", "true")
                    putExtra("cylerel.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.id)
                }
                startActivity(oci)
            }
            ToolboxToolType.STOCK_SCANNER -> {
                ScannerFiltersActivity.start(requireContext())
            }
            ToolboxToolType.ADVANCED_SCANNER -> {
                startActivity(Intent(requireContext(), ScannersWebAppActivity::class.java))
            }
            ToolboxToolType.EVENT_CALENDAR -> {
                CalendarActivity.startCalendarActivity(requireContext())
            }
            ToolboxToolType.BOOK_TRADER -> {
                    // The contract search redirects its result to the book trader. It is given six
                    // security types as an array, plus the joined codes of
                    // SecType.getSearchTypes().
                    startActivity(SelectContractIntents.createRedirectIntent(requireActivity(), arrayOf(SecType.INDEX.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()), SecType.joinTypeCodes(SecType.getSearchTypes()), cylerel.shared.selectcontract.RedirectTarget.BOOK_TRADER).apply {
                    putExtra("no_collapse", "true")
                })
            }
            ToolboxToolType.RECURRING_INVESTMENT -> {
                AccountNavigator.open(context, RecurringInvestmentManager.pageLink())
            }
            ToolboxToolType.EVENT_TRADER -> {
                AccountNavigator.open(context, AuthHeader.eventTraderLink())
            }
            ToolboxToolType.TAX_OPTIMIZER -> {
                startSearchScreenForTaxOptimizer()
            }
            ToolboxToolType.CRYPTO_PLUS -> {
                AccountNavigator.open(context, AuthHeader.CRYPTO_PLUS_LINK)
            }
            ToolboxToolType.IPO_SUBSCRIPTIONS -> {
                AccountNavigator.open(context, AuthHeader.IPO_SUBSCRIPTIONS_LINK)
            }
            ToolboxToolType.ASK_IBOT -> {
                ChatLauncher.open(context)
            }
            ToolboxToolType.TRADING_ASSISTANT -> {
                startActivity(Intent(context, MtaActivity::class.java))
            }
            ToolboxToolType.TRADING_SETTINGS -> {
                TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, ResourceStrings.getString(R.string.TRADING_PRESETS))
            }
            ToolboxToolType.IA_PORTFOLIOS -> {
                // activity!! throws if the fragment is no longer attached to an activity.
                AppServices.getProfileIntents().navigate(activity!!, "mobile_trade")
            }
            else -> {
            }
        }
    }

    /**
     * Builds a ConidKey from the record's conid, security type and company name, then starts the
     * router's contract details activity with it wrapped in ContractDetailsData.
     */
    private fun openContractDetails(record: Record) {
        val conidKey = ConidKey(record.conid()).apply {
            setSecType(record.secType())
            setCompanyName(record.companyName())
        }
        val context = requireActivity()
        val intent = Intent(context, AppServices.getRouter().getContractDetailsActivity())
        intent.putExtra("cylerel.contractdetails.data", ContractDetailsData(conidKey))
        context.startActivity(intent)
    }

    /**
     * Runs only while the recycler has no layout manager, so the layout is chosen once per view. A
     * portrait tablet gets a grid whose column count comes from the parent's width, with items
     * capped at MAX_RECENT_ROWS_COUNT rows. Every other case gets a horizontal list with no cap.
     * For example, a 1000 px parent with 200 px items and 10 px margins gives 1000 / 220 = 4
     * columns and at most 8 items.
     */
    private fun setRecentLayoutManagerIfNeeded() {
        if (recentRecycler != null && recentRecycler?.layoutManager == null) {
            val isPortraitMode = BaseUIUtil.isPortraitMode()
            val isMobile = BaseUIUtil.isMobile(activity)
            recentRecycler?.let {
                val layoutManager: RecyclerView.LayoutManager
                if (isPortraitMode && !isMobile) {
                    val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                    val itemMarginWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
                    // If the parent is not a ViewGroup, this returns without a layout manager. The
                    // next resume tries again, since the layout manager is still null.
                    val recyclerParentView = recentRecycler?.parent as? ViewGroup ?: return
                    // Before its first layout the parent has no width: the grid is set at its next layout.
                    if (recyclerParentView.measuredWidth == 0) {
                        // The retry re-enters this method with the layout manager still null, so
                        // it reaches the width calculation once the parent has been measured.
                        recyclerParentView.doOnNextLayout { setRecentLayoutManagerIfNeeded() }
                        return
                    }
                    // recycler holds 2 rows of items, so property stores 2 * column count value
                    val itemsColumnsCount = (recyclerParentView.measuredWidth / (itemWidth + (itemMarginWidth * 2))).coerceAtLeast(1)
                    recentAdapter?.setMaxItemCount(MAX_RECENT_ROWS_COUNT * itemsColumnsCount)
                    recentAdapter?.notifyDataSetChanged()
                    layoutManager = GridLayoutManager(activity, itemsColumnsCount)
                } else {
                    recentAdapter?.setMaxItemCount(null)
                    recentAdapter?.notifyDataSetChanged()
                    layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                }
                it.layoutManager = layoutManager
            }
        }
    }

    /**
     * A null value is shown through StringUtils.notNull, and the text colour is picked by
     * BaseUIUtil from the same raw value.
     */
    private fun setTextAndColor(v: TextView?, value: String?) {
        v?.setText(StringUtils.notNull(value))
        v?.setTextColor(BaseUIUtil.getColorForValue(value, context))
    }

    /**
     * An empty list hides the whole recent panel.
     */
    private fun showRecentPanel(size: Int) {
        BaseUIUtil.setVisible(recentPanel, size != 0)
    }

    /**
     * RoRwSwitchLogic receives the consumer and builds the order-edit intent from the Context it
     * is handed. A detached fragment launches nothing.
     */
    private fun startSearchScreenForOrder(action: Char) {
        val consumer = ValueConsumer<Context> { context ->
            context.startActivity(SelectContractIntents.createOrderEditIntent(context, action, null, false))
        }
        activity?.let {
            RoRwSwitchLogic.launchForActivity(it, consumer)
        }
    }

    private fun startSearchScreenForTaxOptimizer() {
        val consumer = ValueConsumer<Context> { context ->
            context.startActivity(
                SelectContractIntents.createRedirectIntent(context, arrayOf(SecType.INDEX.toString(), SecType.BAG.toString(), SecType.FOREX.toString()), SecType.joinTypeCodes(SecType.getAllTypes()), cylerel.shared.selectcontract.RedirectTarget.TAX_OPTIMIZER)
            )
        }
        activity?.let {
            RoRwSwitchLogic.launchForActivity(it, consumer)
        }
    }

    /**
     * Shows or hides the panel by list size, starts logo downloads for every record, and then
     * redraws the whole adapter.
     */
    private fun updateRecentList() {
        val list = orCreateSubscription.recordList
        showRecentPanel(list.size)
        downloadIcons(list)
        recentAdapter?.notifyDataSetChanged()
    }

    /**
     * Removing all views first lets the recurring-investment listener call this again without
     * duplicating tools. BUY and SELL use their own layouts. A tool without a string or an icon
     * keeps its layout's defaults.
     */
    fun initToolbox() {
        toolboxGrid?.removeAllViews()
        for (type in ToolboxToolType.tools()) {
            val toolLayoutId: Int = when(type) {
                ToolboxToolType.BUY -> R.layout.tws_trade_launchpad_toolbox_buy_item
                ToolboxToolType.SELL -> R.layout.tws_trade_launchpad_toolbox_sell_item
                else -> R.layout.tws_trade_launchpad_toolbox_tool_item
            }
            val toolItemLayout = layoutInflater.inflate(toolLayoutId, toolboxGrid, false)

            type.string?.let {
                val tv = toolItemLayout.findViewById<TextView>(R.id.text)
                tv?.setText(it)
            }

            type.iconRes?.let {
                val iv = toolItemLayout.findViewById<ImageView>(R.id.icon)
                iv?.setImageResource(it)
            }

            toolItemLayout.setOnClickListener {
                onToolboxItemClick(toolItemLayout.context, type)
            }

            toolboxGrid?.addView(toolItemLayout)
        }
    }

    /**
     * Any logo arrival redraws the whole adapter, and the security id and type are ignored.
     */
    private val companyLogoCallback = FileLoader.CompanyLogoCallback {
            securityId: String?, type: String? -> recentAdapter?.notifyDataSetChanged()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reading the property creates the subscription if it is absent, before initUI uses it.
        orCreateSubscription // to init subscription
        val rootView = inflater.inflate(R.layout.tws_trade_launchpad_fragment, container, false)
        initUI(rootView)
        return rootView
    }

    /**
     * Drops the view references and detaches the adapter from the recycler, so nothing from the
     * destroyed view is kept.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()

        recentAdapter = null
        recentRecycler?.setAdapter(null)
        recentRecycler = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
    }

    /**
     * Undoes the registrations made in onResumeGuarded.
     */
    override fun onPauseGuarded() {
        CompanyLogoLoader.instance().removeCallback(companyLogoCallback)
        RecurringInvestmentManager.instance().removeListener(recInvListener)
        super.onPauseGuarded()
    }

    /**
     * Checking subscription instead of orCreateSubscription means the list is refreshed only when
     * a subscription already exists, without creating one.
     */
    fun onPopularListUpdated() {
        recentLabel?.setText(ResourceStrings.getString(R.string.MOST_ACTIVE))
        if (subscription != null) {
            updateRecentList()
        }
    }

    /**
     * A null partition or null totals leaves the P&L views unchanged.
     */
    fun onPortfolioTotals(partition: Partition?) {
        partition?.totals()?.let {
            setTextAndColor(dailyPnl, it.dailyPnl())
            setTextAndColor(dailyPnlPerc, it.dailyPnlPercent())
        }
    }

    fun onRecentListUpdated() {
        recentLabel?.setText(ResourceStrings.getString(R.string.RECENTLY_VIEWED))
        if (subscription != null) {
            updateRecentList()
        }
    }

    /**
     * Registration comes after super. The layout manager is attached here because it is still
     * unset on the first resume after the view is created.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.instance().addCallback(companyLogoCallback)
        RecurringInvestmentManager.instance().addListener(recInvListener)
        setRecentLayoutManagerIfNeeded()
    }

    /**
     * The adapter always gets the record. A logo is requested only the first time a conidExch with
     * a company name appears, since a missing map entry counts as false.
     */
    override fun updateFromRecord(record: Record) {
        recentAdapter?.updateFromRecord(record)
        if (StringUtils.isNotEmpty(record.companyName()) && !LogUtils.boolOrDefault(logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.instance().requestLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
            logoRequested[record.conidExch()] = true
        }
    }

    override fun updateRecurringInvestmentData() {}

    override fun allowGlobalSearch() = false

    /**
     * Posts through BaseTwsPlatform and rebuilds the toolbox only while activityIfSafe is
     * non-null.
     */
    private val recInvListener: ChangeListener = ChangeListener {
        BaseTwsPlatform.post {
            activityIfSafe ?: return@post
            initToolbox()
        }
    }

    /**
     * MAX_RECENT_ROWS_COUNT multiplies the grid's column count to give the adapter's item cap.
     */
    companion object {
        private const val TOOLBOX_COLUMNS_COUNT_PORTRAIT = 2
        private const val TOOLBOX_COLUMNS_COUNT_LANDSCAPE = 4
        private const val MAX_RECENT_ROWS_COUNT = 2
    }
}
