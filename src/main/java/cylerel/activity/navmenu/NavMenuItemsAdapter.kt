/*
 * Drives the navigation drawer list: each NavMenuItem's type value selects one of many view
 * holders, and each holder binds that item's data and sends clicks either to the
 * NavMenuActionListener or to the NavigationMenu. Several holders register themselves in sets and
 * lists the adapter owns: holders for privacy refresh, twoFactorHolders for account reloads and
 * items for detaching. notifyPrivacyChanged, refreshAccountItems and clearItems fan out to those
 * registrations. Two-factor rows turn a click into an adapter position, which is resolved back to
 * the item. AccountButtonsController shows or hides an account summary's deposit and withdraw
 * buttons, and BitmapFragmentFactory hands out the adapter's lazily created BitmapFragment.
 */
package cylerel.activity.navmenu

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.GravityCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import config.AppConfig
import control.Control
import control.ControlFlags
import localization.ContractStrings
import cylerel.activity.account.AccountActivity
import cylerel.activity.account.AccountFragment
import cylerel.activity.base.ActivityCollapser
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.DebugHotKeys
import cylerel.activity.ibkey.debitcard.BitmapFragment
import cylerel.activity.ibkey.debitcard.DebitCardAdapter
import cylerel.activity.navmenu.NavMenuItem.Type
import cylerel.activity.navmenu.accountmenu.AccountSummaryItem
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.activity.webdrv.restapiwebapp.ads.AdsFragment
import cylerel.app.R
import cylerel.shared.account.oe2.AccountLabelBinder
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import cylerel.shared.activity.base.RoRwSwitchLogic
import cylerel.shared.activity.links.LinksListener
import cylerel.shared.fyi.TwsNotificationButton
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.uar.UserAccessRight
import cylerel.shared.ui.BindingAdapter.BindingViewHolder
import cylerel.shared.ui.CheckableImageView
import cylerel.shared.ui.ComplianceButtons
import cylerel.shared.ui.ExpandableAdapter
import cylerel.shared.ui.SelectionAdapter
import cylerel.shared.ui.component.AccountChooser
import cylerel.shared.ui.component.LinkTextView
import cylerel.shared.ui.component.PrivacyModeTextView
import cylerel.shared.util.BaseUIUtil
import impact.ImpactAccountSummaryItem
import impact.NavMenuBasicItem
import kotlin.math.roundToInt
import screen.ActivityUtils
import links.LinkType
import navigation.NavigateAwayHost
import app.login.AccountSession
import strings.ResourceStrings
import app.uar.UarDataManager
import util.StringUtils
import utils.DeprecationUtils
import utils.LogUtils
import utils.MultiTapDetector
import androidx.fragment.app.FragmentManager
import account.AccountButtonsBase
import navigation.AccountNavigator

/**
 * activity supplies the fragment manager, the inflater context, the theme attributes and privacy
 * mode; navDrawer receives general menu-item clicks, activity launches and close requests.
 */
class NavMenuItemsAdapter(
    val activity: BaseActivity<*>,
    private val navDrawer: NavigationMenu
) : ExpandableAdapter(true) {

    companion object {
        /**
         * Fragment-manager tag used to find the BitmapFragment again after the activity is
         * recreated, so a second instance is not added.
         */
        private const val TAG_BITMAP_FRAGMENT =
            "cylerel.activity.navmenu.NavMenuItemsAdapter.bitmap"
    }

    /**
     * Stays null until setActionListener is called; every forward uses a safe call, so clicks made
     * before then are silently dropped.
     */
    private var actionListener: NavMenuActionListener? = null
    /**
     * Built from the activity, so inflated rows pick up the activity's theme.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * Unsynchronized lazy: the fragment lookup or add runs only the first time a debit card row or
     * BitmapFragmentFactory asks for it, and is expected on the main thread.
     */
    private val lazyBitmapFragment = lazy(LazyThreadSafetyMode.NONE) {
        getBitmapFragment()
    }
    /**
     * Reading this forces the lazy value, which may add the fragment through a synchronous
     * transaction.
     */
    val bitmapFragmentLazy: BitmapFragment
        get() = lazyBitmapFragment.value

    /**
     * Holders that must release resources: clearItems calls detach on each and then empties the
     * list. AccountSelectorViewHolder adds itself when constructed, and WebAppViewHolder adds
     * itself each time it attaches a fragment.
     */
    private val items = mutableListOf<Detachable>()

    /**
     * One listener instance is shared by the header logo, divider rows, the logout row's hotkey
     * button and the account selector's opener, so taps on any of them count toward the same
     * detector.
     */
    private val settingsClickListener = object : View.OnClickListener {
        // The detector is built with 5, 2000L and a callback; when it fires, onTapLimitReached
        // tries to open the debug hotkey panel for this adapter's activity.
        val tapCounter = MultiTapDetector(5, { onTapLimitReached(this@NavMenuItemsAdapter) }, 2000L)

        private fun onTapLimitReached(owner: NavMenuItemsAdapter) {
            // hotKeysFailed is a global flag; once an open attempt throws it stays set, later tap
            // bursts skip the panel, and AccountSelectorViewHolder hides its opener.
            if (!BaseUIUtil.hotKeysFailed) {
                try {
                    DebugHotKeys.openPanel(owner.activity)
                } catch (ex: Exception) {
                    // The flag is set before logging, so even if logging fails no later burst
                    // retries the panel.
                    BaseUIUtil.hotKeysFailed = true
                    LogUtils.logErrorWithCause("PrivateHotKeyManager access error: $ex", ex)
                }
            }
        }

        override fun onClick(v: View) {
            // Each click only feeds the detector; the panel opens from the detector's callback,
            // not from here.
            tapCounter.tap()
            LogUtils.logDebug("header right icon click. m_count=${tapCounter.count()}")
        }
    }

    /**
     * Internal so NavMenuSwitchListener can refresh it after the deprecation banner is dismissed;
     * each helper is handed to exactly one ExpandedLinksViewHolder in onCreateViewHolder.
     */
    internal var actionsHelper = TradeMenuHelper()
    private var accountHelper = AccountMenuHelper()
    private var transfersHelper = TransfersMenuHelper(true)
    private var researchHelper = NavMenuLinksHelper()
    private var helpHelper = HelpMenuHelper()

    /**
     * A list, not a set: HeaderViewHolder adds itself on every bind, so after repeated binds it
     * appears several times and refreshAccountItems reloads it once per entry.
     */
    private val twoFactorHolders = mutableListOf<Reloadable>()

    /**
     * Insertion-ordered set with no duplicates; notifyPrivacyChanged refreshes holders in the
     * order they were constructed.
     */
    private val holders = LinkedHashSet<Refreshable>()

    /**
     * Looks the fragment up by tag first; only when it is absent does it create one with
     * retainInstance set and add it with commitNow, so it is attached before returning and a later
     * lookup finds it instead of adding another.
     */
    private fun getBitmapFragment(): BitmapFragment {
        var fragment = activity.supportFragmentManager.findFragmentByTag(TAG_BITMAP_FRAGMENT) as BitmapFragment?
        if (fragment == null) {
            fragment = BitmapFragment().also {
                it.retainInstance = true
            }
            activity.supportFragmentManager.beginTransaction().add(
                fragment, TAG_BITMAP_FRAGMENT
            ).commitNow()
        }
        return fragment
    }

    fun setActionListener(listener: NavMenuActionListener) {
        // Replaces any earlier listener; only one receives the item, metrics, URL and two-factor
        // callbacks.
        actionListener = listener
    }

    fun notifyPrivacyChanged() {
        // Called when privacy mode changes; each registered holder masks or unmasks its own
        // amounts or account text.
        holders.forEach { it.refresh() }
    }

    fun refreshAccountItems() {
        // Each registered Reloadable re-reads account state: account holders rerun updateView and
        // the logout row refreshes its privacy toggle.
        twoFactorHolders.forEach { it.reload() }
    }

    fun clearItems() {
        // Detach runs before the list is cleared, so web fragments are removed from the fragment
        // manager and no holder is left registered.
        items.forEach { it.detach() }
        items.clear()
    }

    /**
     * pos comes from the holder's adapterPosition at click time; NO_POSITION, which is logged,
     * means the holder is no longer tied to a row. The item at pos is cast to
     * NavMenuTwoFactorItem, and primary chooses which of its holder's actions to forward. When no
     * listener is set nothing happens, not even a log.
     */
    private fun onTwoFactorActionClick(pos: Int, primary: Boolean) {
        when {
            pos != RecyclerView.NO_POSITION -> {
                actionListener?.let {
                    val holder = (getItem(pos) as NavMenuTwoFactorItem).holder()

                    val action = if (primary) {
                        holder.primaryAction()
                    } else {
                        holder.secondaryAction()
                    }
                    if (action != null) {
                        it.onTwoFactorActionClick(action)
                    } else {
                        // Only the log prefix depends on which button was pressed; a missing
                        // action is never forwarded.
                        val prefix = if (primary) "PrimaryAction" else "SecondaryAction"
                        LogUtils.logError("$prefix in TwoFactor menu item has been clicked in NavMenu, but related Action is null")
                    }
                }
            }
            else -> {
                LogUtils.logError("TwoFactor menu item has been clicked in NavMenu, but it's position is NO_POSITION")
            }
        }
    }

    /**
     * Same position handling as the action path; a null URL is logged instead of opened, and
     * openUrl itself drops the URL when no listener is set.
     */
    private fun onTwoFactorUrlClick(pos: Int) {
        when {
            pos != RecyclerView.NO_POSITION -> {
                val item = getItem(pos) as NavMenuTwoFactorItem
                when {
                    item.url() != null -> {
                        openUrl(item.url())
                    }
                    else -> {
                        LogUtils.logError("URL should be opened at TwoFactor menu item in NavMenu, but URL is null")
                    }
                }
            }
            else -> {
                LogUtils.logError("URL should be opened at TwoFactor menu item in NavMenu, but item's position is NO_POSITION")
            }
        }
    }

    private fun openUrl(url: String?) {
        actionListener?.onOpenUrl(url)
    }

    /**
     * Postpones the fragment attachment until the view is actually displayed.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Only web-app rows react; their fragment is created here rather than at bind time, so it
        // exists only once the row is actually on screen.
        when (holder) {
            is WebAppViewHolder -> {
                holder.attachFragment()
            }
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the item type's value, so onCreateViewHolder switches on exactly these
        // values.
        return (getItem(position) as NavMenuItem).type().value
    }

    override fun setItems(list: List<*>?, vararg expandedPositions: Int) {
        // clearPending() from the base adapter runs before the new list is handed to
        // super.setItems.
        clearPending()
        super.setItems(list, *expandedPositions)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BindingViewHolder<*> {
        // Any type value without a branch throws IllegalArgumentException. The expanded link rows
        // each get a fresh Intent whose linksType extra is read by the matching helper in
        // ExpandedLinksViewHolder's init.
        return when (viewType) {
            Type.HEADER.value -> HeaderViewHolder(parent)
            Type.FOOTER.value -> FooterViewHolder(parent)
            Type.BASIC_TWS.value -> NavItemViewHolder(R.layout.nav_menu_item_basic, parent)
            Type.TOP_ACTIONS.value -> TopActionsViewHolder(parent)
            Type.EXPANDABLE.value -> ExpandableViewHolder(parent)
            Type.EXPANDED.value -> ExpandedViewHolder(parent)
            Type.EXPANDED_TRADE.value -> ExpandedLinksViewHolder(
                parent, Intent().apply {
                    putExtra("cylerel.activity.links.linksType", "trade")
                }, actionsHelper
            )
            Type.EXPANDED_ACCOUNT.value -> ExpandedLinksViewHolder(
                parent, Intent().apply {
                    // The account link type is chosen when the holder is created, so holders made
                    // before the account flag changes keep the old value.
                    putExtra(
                        "cylerel.activity.links.linksType",
                        if (ControlFlags.isChineseAccount()) "ACCOUNT_CHINESE"
                        else "ACCOUNT_NEW"
                    )
                }, accountHelper
            )
            Type.EXPANDED_TRANSFERS.value -> ExpandedLinksViewHolder(
                parent, Intent().apply {
                    putExtra(
                        "cylerel.activity.links.linksType",
                        "TRANSFERS"
                    )
                }, transfersHelper
            )
            Type.EXPANDED_RESEARCH.value -> ExpandedLinksViewHolder(
                parent, Intent().apply {
                    putExtra("cylerel.activity.links.linksType", "RESEARCH")
                }, researchHelper
            )
            Type.EXPANDED_HELP.value -> ExpandedLinksViewHolder(
                parent,
                Intent().apply {
                    putExtra(
                        "cylerel.activity.links.linksType",
                        if (Control.isDemoMode()) {
                            "private_label"
                        } else {
                            LinkType.ABOUT_NEW.linkType()
                        }
                    )
                },
                helpHelper
            )
            Type.SPACING.value -> SpacingViewHolder(parent)
            Type.DEBIT_CARD.value -> {
                // Creating a debit card row forces the lazy BitmapFragment, which may add it to
                // the fragment manager at this moment.
                DebitCardViewHolder(inflater, parent, this, bitmapFragmentLazy)
            }

            Type.TWO_FACTOR_TWS.value -> TwoFactorViewHolder(inflater, parent, this)
            Type.FRIEND_REFERRAL.value -> ReferAFriendNavViewHolder(
                R.layout.nav_menu_item_refer_a_friend, parent
            )
            Type.IMPACT_FRIEND_REFERRAL.value -> ReferAFriendViewHolder(parent)
            Type.PENDING_TASKS_OPEN_URL.value -> CounterViewHolder(parent)
            Type.PENDING_TASKS_OPEN_URL_IMPACT.value -> ImpactCounterViewHolder(parent)
            Type.LOG_OUT.value -> LogoutViewHolder(inflater, parent, this)
            Type.IMPACT_ACCOUNT_SUMMARY.value -> {
                // The invested or cash summary variant is chosen per holder at creation time; a
                // flag change only affects holders created afterwards.
                if (ControlFlags.isInvestedSummaryEnabled()) {
                    ImpactInvestedSummaryViewHolder(inflater, parent, this)
                }
                else {
                    ImpactCashSummaryViewHolder(inflater, parent, this)
                }
            }
            Type.WHAT_IS_NEW.value -> {
                // A separate inflater wraps the activity in a theme overlay, so only this row's
                // layout resolves its background from the window background.
                val inflater =
                    LayoutInflater.from(
                        ContextThemeWrapper(
                            activity,
                            R.style.ColorBackgroundToWindowBackgroundThemeOverlay
                        )
                    )

                WhatIsNewViewHolder(
                    parent,
                    inflater
                )
            }
            Type.CARBON_OFFSETS.value -> CarbonOffsetsViewHolder(inflater, parent, this)
            // Both basic and two-factor impact types share the same plain icon, caption and
            // details layout.
            Type.BASIC_IMPACT.value, Type.TWO_FACTOR_IMPACT.value -> BasicImpactViewHolder(
                inflater,
                parent,
                this
            )
            // The fragment is not created here; the tag and class are stored and used by
            // attachFragment once the row is attached to the window.
            Type.ADS.value -> WebAppViewHolder(
                parent,
                "cylerel.activity.webdrv.restapiwebapp.ads.AdsFragment",
                AdsFragment::class.java
            )
            Type.EXCESS_LIQUIDITY.value -> ExcessLiquidityViewHolder(parent)

            Type.COMPLETE_APPLICATION.value -> CompleteApplicationViewHolder(parent)

            Type.ACCOUNT_MENU_TOP_ACTION_BUTTON.value -> TopActionButtonViewHolder(parent)

            Type.ACCOUNT_MENU_ACTION_BUTTONS.value -> AccountButtonsViewHolder(parent)
            Type.SESSION_PAUSED.value -> PausedSessionViewHolder(parent)
            Type.ACCOUNT_MENU_GENERAL_ITEM.value -> GeneralItemViewHolder(parent)
            Type.DIVIDER.value -> DividerViewHolder(parent)
            Type.ACCOUNT_SELECTOR.value -> AccountSelectorViewHolder(parent)
            Type.NAV_MENU_DEPRECATION_BANNER.value -> DeprecationBannerViewHolder(parent)
            Type.ALL_BALANCES.value -> AllBalancesViewHolder(parent)
            Type.ACCOUNT_SUMMARY.value -> AccountSummaryViewHolder(parent)
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    /**
     * Three fixed button slots, each filled from the provider's item map by a fixed key; a key
     * missing from the map hides its slot.
     */
    inner class AccountButtonsViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.account_menu_horizontal_buttons, parent, false), this@NavMenuItemsAdapter
    ) {
        private val container0 = itemView.findViewById<ViewGroup>(R.id.containerButton0)
        private val container1 = itemView.findViewById<ViewGroup>(R.id.containerButton1)
        private val container2 = itemView.findViewById<ViewGroup>(R.id.containerButton2)

        private val icon0 = itemView.findViewById<ImageView>(R.id.ivButton0)
        private val icon1 = itemView.findViewById<ImageView>(R.id.ivButton1)
        private val icon2 = itemView.findViewById<ImageView>(R.id.ivButton2)

        private val text0 = itemView.findViewById<TextView>(R.id.tvButton0)
        private val text1 = itemView.findViewById<TextView>(R.id.tvButton1)
        private val text2 = itemView.findViewById<TextView>(R.id.tvButton2)

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            // The item map is reloaded on every bind, so the buttons follow the provider's current
            // state rather than the bound item.
            val items: Map<String, NavMenuItemData> =
                NavigationMenuItems.provider.loadItems(activity, false)

            bindButton(container0, icon0, text0, items["WITHDRAW_FUNDS"])
            bindButton(
                container1,
                icon1,
                text1,
                items["CONVERT_CURRENCY"]
            )
            bindButton(
                container2,
                icon2,
                text2,
                items["CLOSE_ALL_POSITIONS"]
            )
        }

        /**
         * Visibility is set before the null check, so a missing item hides its container; the
         * early return then leaves the slot's earlier listener, icon and text unchanged.
         */
        fun bindButton(
            container: ViewGroup,
            icon: ImageView,
            text: TextView,
            item: NavMenuItemData?
        ) {
            container.isVisible = item != null
            item ?: return

            container.setOnClickListener { navDrawer.onMenuItemClick(item) }
            // A null icon resource or title keeps whatever the slot showed before.
            item.iconRes()?.let { iconRes ->
                icon.setImageResource(iconRes)
            }

            item.title()?.let { text.text = it }
        }
    }

    inner class GeneralItemViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.account_menu_general_item, parent, false), this@NavMenuItemsAdapter
    ) {
        private val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        private val title = itemView.findViewById<TextView>(R.id.tvTitle)
        private val subTitle = itemView.findViewById<TextView>(R.id.tvSubTitle)
        private val counter = itemView.findViewById<TextView>(R.id.tvCounter)
        private val container = itemView.findViewById<ViewGroup>(R.id.container)

        override fun bind(item: NavMenuItem?) {
            bindItem(item as? NavMenuGeneralItem)
        }

        private fun bindItem(item: NavMenuGeneralItem?) {
            // Rows whose item is not a NavMenuGeneralItem, or has no data, return here and keep
            // their earlier binding.
            val data = item?.data() ?: return
            data.iconRes()?.let {
                icon.setImageResource(it)
            }
            title.text = StringUtils.orEmpty(data.title())
            subTitle.text = StringUtils.orEmpty(data.subtitle())
            container.setOnClickListener { navDrawer.onMenuItemClick(data) }

            // The counter is shown only when the badge has text; for example badge text "3" shows
            // "3", and a badge without text hides the counter.
            val badge = data.badge()?.text()
            badge?.let { counter.text = it }
            counter.isVisible = badge != null
        }
    }

    inner class TopActionButtonViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.account_menu_top_action_button, parent, false), this@NavMenuItemsAdapter
    ) {
        private val button = itemView.findViewById<Button>(R.id.btnTopAction)

        override fun bind(item: NavMenuItem?) {
            bindItem(item as? NavMenuGeneralItem)
        }

        private fun bindItem(item: NavMenuGeneralItem?) {
            // Returns without binding when the item has no data, so the button keeps any earlier
            // title and listener.
            val data = item?.data() ?: return
            button.setOnClickListener { navDrawer.onMenuItemClick(data) }
            button.text = data.title()
        }
    }

    /**
     * Shows the selected account plus a chooser. The holder registers for privacy refresh and for
     * detach, and the chooser is created once per holder and updated on later binds.
     */
    inner class AccountSelectorViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.account_menu_account_selector, parent, false), this@NavMenuItemsAdapter
    ), Refreshable, Detachable {

        private var accountChooser: AccountChooser? = null
        private val versionIcon = itemView.findViewById<ImageView>(R.id.ivAccountVersion)
        private val chooserPanel = itemView.findViewById<ViewGroup>(R.id.accChooserPanel)
        private val singleAccountName = itemView.findViewById<TextView>(R.id.tvSingleAccountNameOrId)
        private val accountCode = itemView.findViewById<TextView>(R.id.tvAccountCode)
        private val selectorContainer =
            itemView.findViewById<ViewGroup>(R.id.accountMenuAccSelectorContainer)
        private val hotKeysOpener = itemView.findViewById<View>(R.id.hotKeysOpener)

        init {
            holders.add(this)
            items.add(this)
            // The version icon is hidden in demo mode; otherwise a theme attribute picks the lite
            // or pro icon and its resolved resource id is applied.
            versionIcon.isVisible = Control.isDemoMode().not()
            if (Control.isDemoMode().not()) {
                val icon = TypedValue()
                itemView.context.theme.resolveAttribute(
                    if (PersistentConfig.instance.isLiteUser())
                        R.attr.lite_account_version_icon
                    else
                        R.attr.pro_account_version_icon
                    , icon, true
                )
                versionIcon.setImageResource(icon.resourceId)
            }
        }

        override fun detach() {
            // Detaching only updates the chooser; the chooser stays attached to the panel.
            refreshChooser()
        }

        override fun refresh() {
            refreshChooser()
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {

            // Both values fall back to "" when no account is selected; in that case code and name
            // are equal, so the account code view is hidden.
            val accountId: String = Control.instance().getSelectedAccount()?.accountCode() ?: ""
            val accountName: String = Control.instance().getSelectedAccount()?.getDisplayName() ?: ""

            singleAccountName.isVisible = Control.instance().accountSettings().isSingleAccountMode()
            singleAccountName.text = accountName
            // The code is hidden whenever it matches the display name, for example when an account
            // has no separate name.
            accountCode.isGone = accountId == accountName
            accountCode.text = accountId
            // Once the debug panel has failed, the opener is hidden instead of receiving the
            // shared tap listener.
            if (BaseUIUtil.hotKeysFailed) {
                hotKeysOpener.isVisible = false
            } else {
                hotKeysOpener.setOnClickListener(settingsClickListener)
            }
            // On the first bind the chooser is still null, so refreshChooser does nothing and
            // setupChooser creates it; on later binds the chooser is updated twice.
            refreshChooser()
            setupChooser()
        }

        private fun setupChooser() {
            // The container is clickable only when more than one account can be chosen; its click
            // is forwarded to the chooser view, which is set to drop its own touch events.
            selectorContainer.isClickable = Control.instance().accountSettings().isSingleAccountMode().not()
            if (Control.instance().accountSettings().isSingleAccountMode().not()) {
                selectorContainer.setOnClickListener {
                    openChooser(this)
                }
            }
            var chooser = accountChooser
            if (chooser == null) {
                // Created once with the selector layout and attached to chooserPanel, then updated
                // immediately so it shows the current account.
                chooser = AccountChooser.create(
                    itemView.context, R.layout.account_selector_account_menu,
                    false, false, null
                )
                accountChooser = chooser
                chooser.choicerView()?.dropTouchEvents(true)
                chooser.attachTo(chooserPanel)
                chooser.update()
            } else {
                chooser.update()
            }
        }

        private fun refreshChooser() {
            accountChooser?.update()
        }

        private fun openChooser(owner: AccountSelectorViewHolder) {
            // Performs a click on the chooser's own view, which drops direct touches, so the row
            // container acts as the only tap target.
            owner.accountChooser?.choicerView()?.performClick()
        }
    }

    /**
     * Summary row with net liquidation, buying power, total cash and daily P&L elements; each
     * element is a triple of container, data text and warning icon. A funds-on-hold element is
     * inflated separately and added only when needed.
     */
    inner class AccountSummaryViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.account_summary, parent, false), this@NavMenuItemsAdapter
    ), Refreshable {
        private val netLiq = findElement(R.id.net_liq_element)
        private val buyingPower = findElement(R.id.buying_power_element)
        private val totalCash = findElement(R.id.total_cash_element)
        private val dailyPnl = findElement(R.id.daily_pnl_element)
        private val summaryLayout = itemView.findViewById<LinearLayout>(R.id.summary_element_linearlayout)

        private val privacyIcon: CheckableImageView = itemView.findViewById(R.id.privacy_mode_icon)
        private val progress: ProgressBar = itemView.findViewById(R.id.progress_bar)
        /**
         * Inflated without attaching to parent, so it is not part of the summary until bindItem
         * adds it to summaryLayout.
         */
        private val fundsOnHold: Triple<View, TextView, ImageView>? =
            inflater.inflate(R.layout.account_summary_element, parent, false)?.let {
                Triple(it, it.findViewById<TextView>(R.id.data), it.findViewById<ImageView>(R.id.warning))
            }

        init {
            // Registered for privacy refresh only; this holder does not take part in account
            // reloads or detaching.
            holders.add(this)
        }

        private fun animateHeight(view: View, height: Int) {
            // Animates layoutParams.height from the current measured height to the target over 350
            // ms; each frame reassigns the params so the change is laid out.
            val option = ValueAnimator.ofInt(view.height, height)
            option.addUpdateListener {
                if (it.animatedValue != null) {
                    val params = view.layoutParams
                    params.height = it.animatedValue as Int
                    view.layoutParams = params
                }
            }

            if (height == 0) {
                // Collapsing to 0 also attaches HideViewListener, so the view ends GONE instead of
                // just zero-height.
                option.addListener(HideViewListener(view))
            }
            option.duration = 350
            option.start()
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            // Three paths: isLoaded true while progress still shows hides progress and collapses
            // the whole row; isLoaded false fills the values and hides progress at the end;
            // isLoaded null, or a non-summary item, only sets up privacy mode. Because the false
            // path hides progress, a true that arrives after values were filled does not collapse
            // the row.
            val asp = item as? AccountSummaryItem
            asp?.let {

                if (it.isLoaded == true && progress.isVisible) {
                    progress.isGone = true
                    animateHeight(itemView, 0)
                } else if (it.isLoaded == false) {
                    netLiq?.let { netLiq ->
                        if (progress.isVisible) setLabel(netLiq.first, R.string.NET_LIQ_VALUE)
                        netLiq.second.text = it.netLiqText
                        ComplianceButtons.bindAnnotation(
                            it.netLiqInfo,
                            netLiq.first,
                            netLiq.third,
                            "Portfolio",
                            null
                        )
                    }

                    buyingPower?.let { buyingPower ->
                        if (progress.isVisible) setLabel(buyingPower.first, R.string.BUYING_POWER)
                        buyingPower.second.text = it.buyingPowerText
                        // Buying power never gets an annotation: its warning is hidden, and the
                        // element is disabled with no click handler.
                        buyingPower.third.isVisible = false
                        buyingPower.first.isEnabled = false
                        buyingPower.first.setOnClickListener(null)
                    }

                    totalCash?.let { totalCash ->
                        if (progress.isVisible) setLabel(totalCash.first, R.string.TOTAL_CASH)
                        totalCash.second.text = it.totalCashText
                        ComplianceButtons.bindAnnotation(
                            it.totalCashInfo,
                            totalCash.first,
                            totalCash.third,
                            "Portfolio",
                            null
                        )
                    }

                    dailyPnl?.let { dailyPnl ->
                        if (progress.isVisible) setLabel(dailyPnl.first, R.string.DAILY_P_L)
                        // The color is derived from the raw text before any plus sign is added.
                        dailyPnl.second.setTextColor(
                            BaseUIUtil.getColorForValue(
                                it.dailyPnlText,
                                dailyPnl.second.context
                            )
                        )
                        // Non-blank values without a sign get a leading "+": "12.50" becomes
                        // "+12.50" while "-3.10" is unchanged; null or blank text is shown as it
                        // is.
                        dailyPnl.second.text =
                            if (it.dailyPnlText.isNullOrBlank().not() && BaseUIUtil.hasSign(it.dailyPnlText).not())
                                "+" + it.dailyPnlText
                            else it.dailyPnlText
                        ComplianceButtons.bindAnnotation(
                            null,
                            dailyPnl.first,
                            dailyPnl.third,
                            null,
                            null
                        )
                    }

                    fundsOnHold?.let { fOH ->
                        if (it.fundsOnHoldText?.isNotBlank() == true) {
                            if (progress.isVisible) {
                                buyingPower?.first?.let { buyingPower ->
                                    setLabel(fOH.first, R.string.FUNDS_ON_HOLD)
                                    // The new row starts at height 0 and grows to the buying power
                                    // element's current height, so both rows end up the same size.
                                    val height = buyingPower.height
                                    Log.d("DEVTAG", "" + height)
                                    val params = fOH.first.layoutParams
                                    params.height = 0
                                    fOH.first.layoutParams = params
                                    summaryLayout?.addView(fOH.first)
                                    animateHeight(fOH.first, height)
                                }
                            }
                            fOH.second.text = it.fundsOnHoldText
                            ComplianceButtons.bindAnnotation(
                                it.fundsOnHoldInfo,
                                fOH.first,
                                fOH.third,
                                "Portfolio",
                                null
                            )
                        }
                    }
                    progress.isGone = true
                }
            }
            // Runs on every bind, whatever the loading state, so the privacy icon always reflects
            // the activity's mode.
            activity.setupPrivacyMode(true, privacyIcon)
        }

        /** Privacy mode changed: the amounts are masked or shown again. */
        override fun refresh() {
            // Only data views that are PrivacyModeTextView instances are refreshed; other text
            // views are left as they are.
            listOfNotNull(netLiq, buyingPower, totalCash, dailyPnl, fundsOnHold).forEach { (it.second as? PrivacyModeTextView)?.refreshPrivacy() }
        }

        private fun setLabel(view: View, stringId: Int) {
            view.findViewById<TextView>(R.id.label_fixed).setText(stringId)
        }

        private fun findElement(viewId: Int): Triple<View, TextView, ImageView>? {
            // Returns null when the layout lacks the element, and each bind step skips that
            // element through its null check.
            return itemView.findViewById<View>(viewId)?.let {
                Triple(
                    it,
                    it.findViewById<TextView>(R.id.data),
                    it.findViewById<ImageView>(R.id.warning)
                )
            }
        }
    }

    /**
     * Shared base for the header and impact account summary rows. accountIconRes and ibkrIconRes
     * serve both as view ids and as tag keys for setIconIfChanged, while readOnlyIconRes and
     * impactIconRes are drawables chosen by session mode.
     */
    abstract inner class BaseAccountViewHolder(
        content: View,
        adapter: SelectionAdapter<*, *>,
        primaryTextId: Int,
        secondaryTextId: Int,
        @IdRes private val accountIconRes: Int,
        @IdRes private val ibkrIconRes: Int,
        @DrawableRes private val readOnlyIconRes: Int,
        @DrawableRes private val impactIconRes: Int
    ) : AccountIconViewHolder(content, adapter), Refreshable {

        private val primaryText: PrivacyModeTextView = itemView.findViewById(primaryTextId)
        private val secondaryText = itemView.findViewById<TextView>(secondaryTextId)

        private val accountIcon: ImageView = itemView.findViewById(accountIconRes)
        private val ibkrIcon: ImageView = itemView.findViewById(ibkrIconRes)
        @DrawableRes protected val liteProIconRes: Int

        /**
         * liteProIconRes, the theme's lite or pro version icon, stays 0 unless the lite/pro icon
         * is allowed and the app is not in demo mode.
         */
        init {
            // Registered for privacy refresh at construction; the account icon opens the account
            // menu route when clicked.
            holders.add(this)
            bindAccountIconClick(accountIcon)
            if (PersistentConfig.instance.isLiteProIconAllowed() && Control.isDemoMode().not()) {
                val icon = TypedValue()
                content.context.theme.resolveAttribute(
                    if (PersistentConfig.instance.isLiteUser()) R.attr.lite_account_version_icon
                    else R.attr.pro_account_version_icon, icon, true
                )
                liteProIconRes = icon.resourceId
            } else {
                liteProIconRes = 0
            }
        }

        override fun updateView() {
            // Overview mode shows the read-only drawable, otherwise impactIconRes; a 0 resource
            // hides the icon, which is why the header's icon shows only in overview mode. The icon
            // is clickable only in read-only mode.
            val isReadOnly = AccountSession.instance().isOverviewMode()
            val accountIconId = if (isReadOnly) readOnlyIconRes else impactIconRes
            setIconIfChanged(accountIcon, this.accountIconRes, accountIconId)
            BaseUIUtil.setVisible(accountIcon, accountIconId != 0)
            accountIcon.isClickable = isReadOnly

            // The binder fills both account texts from the selected account, taking the read-only
            // session flag into account.
            AccountLabelBinder.instance.bind(
                secondaryText,
                primaryText,
                Control.instance().getSelectedAccount(),
                null,
                ControlFlags.isReadOnlySession()
            )
            // Forces a new layout pass, since the label text can change width.
            primaryText.requestLayout()
        }

        /** Privacy mode changed: the account text is masked or shown again. */
        override fun refresh() {
            primaryText.refreshPrivacy()
        }

        override fun bind(item: NavMenuItem?) {
            // Without the multi-account flag, the panel click and spinner visibility are left as
            // the layout defines them.
            if (ControlFlags.isMultiAccountEnabled()) {
                if (Control.instance().accountSettings().isSingleAccountMode().not()) {
                    itemView.findViewById<View>(R.id.accountPanel).setOnClickListener {
                        openAccountSheet(it)
                    }
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.isVisible = true
                } else {
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.isVisible = false
                }
            }
            // A liteProIconRes of 0 sets a 0 resource and hides the version icon.
            setIconIfChanged(ibkrIcon, ibkrIconRes, liteProIconRes)
            BaseUIUtil.setVisible(ibkrIcon, liteProIconRes != 0)
            updateView()
        }

        private fun openAccountSheet(view: View) {
            // Opens the account bottom sheet on the activity's fragment manager; the clicked view
            // is not used.
            Oe2AccountBottomSheetDialogFragment.show(activity.supportFragmentManager)
        }
    }

    inner class AllBalancesViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.all_balances, parent, false), this@NavMenuItemsAdapter
    ) {

        override fun bind(item: NavMenuItem?) {
            bindItem(item as? NavMenuGeneralItem)
        }

        private fun bindItem(item: NavMenuGeneralItem?) {
            val data = item?.data() ?: return
            // The whole row is the tap target; items without data leave any earlier listener in
            // place.
            itemView.setOnClickListener { navDrawer.onMenuItemClick(data) }
        }
    }

    /**
     * Adds reload to account rows: refreshAccountItems reaches them through twoFactorHolders, and
     * reload simply reruns updateView.
     */
    abstract inner class AccountIconViewHolder(
        content: View,
        adapter: SelectionAdapter<*, *>
    ) : BindingViewHolder<NavMenuItem>(content, adapter), Reloadable {

        override fun reload() {
            updateView()
        }

        abstract fun updateView()

        protected fun bindAccountIconClick(accountIcon: View) {
            accountIcon.setOnClickListener { openAccountPanel(it) }
        }

        private fun openAccountPanel(view: View) {
            // The account menu intent carries "no_collapse"; drawer state saving is turned off
            // before the drawer closes.
            val switchMenuIntent =
                ActivityUtils.createIntentWithStringExtra(
                    view.context, AppConfig.instance().accountMenuRoute(), null, null
                )
            switchMenuIntent.putExtra("no_collapse", "true")
            navDrawer.openActivity(null, switchMenuIntent)
            navDrawer.getDrawer().setSaveEnabled(false)
            navDrawer.closeMenu()
        }

        /**
         * The tag under tagKey caches the last resource id applied: with tag 5 and resId 5 nothing
         * is done, while a missing tag or a different id sets the image and stores the new id. A
         * resId of 0 is also applied and cached.
         */
        protected fun setIconIfChanged(imageView: ImageView, tagKey: Int, resId: Int) {
            val tag = imageView.getTag(tagKey)
            if (tag !is Int || resId != tag) {
                imageView.setImageResource(resId)
                imageView.setTag(tagKey, resId)
            }
        }
    }

    /**
     * The primary text view id depends on single-account mode; in multi-account mode the secondary
     * text id is 0. Subclasses decide how the net-liq label, cash row, chart and buying power row
     * are shown.
     */
    abstract inner class ImpactAccountSummaryViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup, adapter: SelectionAdapter<*, *>
    ) : BaseAccountViewHolder(
        inflater.inflate(R.layout.nav_menu_item_account_summary, parent, false), adapter,
        if (Control.instance().accountSettings().isSingleAccountMode())
            R.id.accountTextPrimarySingle
        else R.id.accountTextPrimary,
        if (Control.instance().accountSettings().isSingleAccountMode())
            R.id.accountTextSecondary
        else 0,
        R.id.accountIcon, R.id.accountIbkrIcon, R.drawable.ic_impact_readonly,
        R.drawable.ic_impact_account_2
    ) {
        private val timeStamp: TextView = itemView.findViewById(R.id.timeStamp)
        private val netLiqLabelSecondary: View = itemView.findViewById(R.id.netLiqLabelSecondary)
        private val netLiqValue: PrivacyModeTextView = itemView.findViewById(R.id.netLiqValue)
        val investedLabel: TextView = itemView.findViewById(R.id.investedLabel)
        private val investedValue: PrivacyModeTextView = itemView.findViewById(R.id.investedValue)
        private val cashLabel: TextView = itemView.findViewById(R.id.cashLabel)
        private val cashValue: PrivacyModeTextView = itemView.findViewById(R.id.cashValue)
        private val cashOnHoldLabel: TextView = itemView.findViewById(R.id.cashOnHoldLabel)
        private val cashOnHoldValue: PrivacyModeTextView = itemView.findViewById(R.id.cashOnHoldValue)
        private val cashOnHoldWarning: ImageView = itemView.findViewById(R.id.cashOnHoldWarning)
        /**
         * These two views use requireViewById, which throws when the id is missing, unlike the
         * findViewById lookups around them.
         */
        val buyingPowerLabel: TextView = itemView.requireViewById(R.id.buyingPowerLabel)
        val buyingPowerValue: PrivacyModeTextView = itemView.requireViewById(R.id.buyingPowerValue)
        private val investedAndCashChartGroup: Group = itemView.findViewById(R.id.investedAndCashStackChartGroup)
        private val investedAndCashChart: ProgressBar = itemView.findViewById(R.id.investedAndCashStackChart)
        val depositButton: Button = itemView.findViewById(R.id.depositButton)
        val withdrawButton: Button = itemView.findViewById(R.id.withdrawButton)
        private val accountMetrics: ImageView = itemView.findViewById(R.id.accountMetrics)
        private val watermark: TextView = itemView.findViewById(R.id.watermarkTextView)

        /**
         * Both colors are resolved once from the theme when the holder is built, not on each bind.
         */
        private val negativeColor = BaseUIUtil.resolveColorAttr(itemView.context, R.attr.negative)
        private val primaryColor = BaseUIUtil.resolveColorAttr(itemView.context, android.R.attr.textColorPrimary)

        private val singleAccountPanel: View = itemView.findViewById(R.id.single_account_panel)
        private val multiAccountPanel: View = itemView.findViewById(R.id.multi_account_panel)

        init {
            // Registered so account reloads rerun updateView; the button controller is set up once
            // and the single or multi account panel is chosen at construction.
            twoFactorHolders.add(this)

            AccountButtonsController(this, this@NavMenuItemsAdapter, activity.supportFragmentManager).setup()
            BaseUIUtil.setupSimulatedTradingWatermark(watermark)
            val isSingleAccountMode = Control.instance().accountSettings().isSingleAccountMode()
            BaseUIUtil.setVisible(singleAccountPanel, isSingleAccountMode)
            BaseUIUtil.setVisible(multiAccountPanel, isSingleAccountMode.not())
        }

        fun canDeposit(): Boolean {
            // Read-only sessions can never deposit; otherwise the FINANCIAL_INBOUND access right
            // decides.
            return !ControlFlags.isReadOnlySession() && UarDataManager.instance.hasRight(UserAccessRight.FINANCIAL_INBOUND)
        }

        fun canWithdraw(): Boolean {
            // Same rule as canDeposit but checked against the FINANCIAL_OUTBOUND right.
            return !ControlFlags.isReadOnlySession() && UarDataManager.instance.hasRight(UserAccessRight.FINANCIAL_OUTBOUND)
        }

        override fun bind(item: NavMenuItem?) {
            // The base bind runs first to set up the account panel, version icon and labels; the
            // item must then be an ImpactAccountSummaryItem, or the cast throws.
            super.bind(item)
            item as ImpactAccountSummaryItem

            timeStamp.text = item.title()
            bindPrimary(netLiqLabelSecondary, item)
            // Net liquidation text is replaced only when present, so a bind without a value keeps
            // the previous text.
            if (StringUtils.hasText(item.netLiq())) {
                netLiqValue.text = item.netLiq()
            }

            // The receiver of with is the has-text flag, so this is that Boolean: it both gates
            // the text update and sets label and value visibility.
            with(StringUtils.hasText(item.invested())) {
                if (this) {
                    investedValue.text = item.invested()
                }
                investedLabel.isVisible = this
                investedValue.isVisible = this
            }

            bindCashRow(cashLabel, cashValue, primaryColor, negativeColor, item)

            // Uses hasValue rather than hasText; when no value is shown, the warning icon is
            // hidden along with the label and value.
            if (StringUtils.hasValue(item.cashOnHold())) {
                cashOnHoldLabel.isVisible = true
                cashOnHoldValue.isVisible = true

                val data = item.cashOnHoldInfo()
                // The warning icon serves as both the view and the icon argument of bindCode, tied
                // to the funds-on-hold FAQ title.
                ComplianceButtons.bindCode(
                    data, cashOnHoldWarning, cashOnHoldWarning,
                    "AccountPage", R.string.FUNDS_ON_HOLD_FAQ_TITLE
                )

                cashOnHoldValue.text = item.cashOnHold()
            }
            else {
                cashOnHoldLabel.isVisible = false
                cashOnHoldValue.isVisible = false
                cashOnHoldWarning.isVisible = false
            }

            bindBuyingPower(item)

            bindChart(investedAndCashChartGroup, investedAndCashChart, item)

            // Metrics clicks go only to the action listener and are dropped when none is set.
            accountMetrics.setOnClickListener { actionListener?.onMetricsClick() }
        }

        abstract fun bindPrimary(view: View, data: ImpactAccountSummaryItem)

        abstract fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryColor: Int,
            negativeColor: Int,
            data: ImpactAccountSummaryItem
        )

        abstract fun bindChart(
            group: Group,
            progress: ProgressBar,
            data: ImpactAccountSummaryItem
        )

        /**
         * Default shows buying power only when it has text; ImpactInvestedSummaryViewHolder
         * overrides this to show cash in the same row.
         */
        open fun bindBuyingPower(data: ImpactAccountSummaryItem) {
            with(StringUtils.hasText(data.buyingPower())) {
                if (this) {
                    buyingPowerValue.text = data.buyingPower()
                }
                buyingPowerValue.isVisible = this
                buyingPowerLabel.isVisible = this
            }
        }
    }

    /**
     * A nested class, not inner, so it takes the inflater and adapter as arguments and works with
     * any adapter; the layout id can be overridden.
     */
    open class BasicImpactViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*, *>,
        layoutId: Int = R.layout.nav_menu_item_basic_impact
    ) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(layoutId, parent, false), adapter
    ) {

        private val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        private val caption: TextView = itemView.findViewById(R.id.captionTextView)
        private val details: TextView = itemView.findViewById(R.id.detailsTextView)

        fun captionView(): TextView = caption

        fun detailsView(): TextView = details

        override fun bind(item: NavMenuItem?) {
            item as NavMenuBasicItem
            // Items without an icon fall back to the help icon.
            icon.setImageResource(item.data().iconRes() ?: R.drawable.ic_impact_help)
            caption.text = item.data().title()
            val detail = item.data().detail()
            // Only null hides the details; an empty string still leaves the view visible with no
            // text.
            if (detail != null) {
                details.isVisible = true
                details.text = detail
            } else {
                details.isVisible = false
            }
        }
    }

    inner class CompleteApplicationViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_complete_application, parent, false), this@NavMenuItemsAdapter
    ) {

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
        }
    }

    /**
     * All binding lives in the debit card base class; this holder only passes the adapter's
     * BitmapFragment to it.
     */
    class DebitCardViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*, *>,
        bitmapFragment: BitmapFragment
    ) : DebitCardAdapter.DebitCardItemBase(inflater, parent, adapter, bitmapFragment)

    inner class DividerViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.divider_with_vertical_spacing, parent, false), this@NavMenuItemsAdapter
    ) {
        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            // Dividers count toward the shared debug tap detector, so tapping a divider acts like
            // tapping the header logo.
            itemView.setOnClickListener(settingsClickListener)
        }
    }

    inner class ExcessLiquidityViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_ex_liq, parent, false), this@NavMenuItemsAdapter
    ) {

        val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        val details: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun bind(item: NavMenuItem?) {
            // Other item types leave the row unbound; the whole row and the icon are handed to
            // bindCode as click target and warning icon.
            if (item is ExcessLiquidityItem) {
                ComplianceButtons.bindCode(
                    item.data(),
                    itemView,
                    icon,
                    "SideMenu",
                    R.string.EXCESS_LIQUIDITY_FAQ_TITLE
                )
                details.text =
                    item.data().subtitle() ?: ResourceStrings.getString(R.string.IMPACT_LOW_EXCESS_LIQUIDITY_DEFAULT_SUBTITLE)
            }
        }
    }

    inner class ExpandableViewHolder(parent: ViewGroup) :
        BindingViewHolder<NavMenuItem>(
            inflater.inflate(R.layout.nav_menu_item_expandable, parent, false), this@NavMenuItemsAdapter
        ) {

        private val text: TextView = itemView.findViewById(R.id.nav_text)
        private val badge: View = itemView.findViewById(R.id.new_badge)

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            item as NavMenuGeneralItem
            // Only the title is bound here; the children themselves are shown by the expanded
            // rows.
            text.text = item.data()?.title()

            // The badge is shown when the first child has a badged entry (or the yellow dot is on)
            val firstChild = item.children().firstOrNull() as NavMenuItem?
            if (firstChild is NavMenuGeneralItem) {
                // Any badge with text on the first child's expanded entries, or the global
                // yellow-dot flag, turns the badge on.
                val isVisible = firstChild.expandedItems().any { it.badge()?.text() != null } ||
                        ControlFlags.yellowDot.isEnabled()
                BaseUIUtil.setVisible(badge, isVisible)
            } else {
                BaseUIUtil.setVisible(badge, false)
            }
        }
    }

    /**
     * Expanded grid whose entries combine provider items named by the helper's link keys with the
     * helper's own links. Registration with the helper happens once at construction, using the
     * linksType extra carried by the intent.
     */
    inner class ExpandedLinksViewHolder(
        parent: ViewGroup,
        intent: Intent,
        private val helper: NavMenuLinksHelper
    ) :
        ExpandedViewHolder(parent), LinksListener {

        init {
            // Passes the intent's extras, so the helper sees the linksType chosen in
            // onCreateViewHolder.
            helper.addListener(this, intent.extras)
        }

        override fun getActivity(): Activity = this@NavMenuItemsAdapter.activity

        override fun hasBulletins(): Boolean {
            // Delegates to the adapter's activity for the bulletin state.
            return if (getActivity() is BaseActivity<*>) {
                this@NavMenuItemsAdapter.activity.hasBulletins()
            } else {
                false
            }
        }

        override fun bind(item: NavMenuItem?) {
            // Rebuilds the item's expandedItems in place: first the provider items whose keys the
            // helper lists, in key order, skipping keys with no provider item, then one entry per
            // helper link with position set to its index. For example, with keys [A, B] where only
            // B is known and two links, the list becomes B, link 0, link 1.
            item as NavMenuGeneralItem
            item.expandedItems().clear()
            val lookup: Map<String, NavMenuItemData> = NavigationMenuItems.provider.loadItems(activity, false)
            helper.linkKeys().forEach {
                if (lookup.containsKey(it)) {
                    // The containsKey check just before makes this lookup non-null.
                    item.expandedItems().add(lookup[it]!!)
                }
            }
            if (helper.hasLinks()) {
                for (x in 0 until helper.linkCount()) {
                    item.expandedItems().add(
                        NavMenuItemData(
                            helper.linkAt(x)?.title(), null, NavigationMenuItems.provider
                                .getIconRes(helper.linkAt(x)?.iconKey()), position = x
                        )
                    )
                }
            }
            // The base bind hands the rebuilt expandedItems list to the grid adapter.
            super.bind(item)
        }

        override fun onItemSelected(item: NavMenuItemData) {
            // Only helper links carry a position, so entries with a position open a link category
            // and provider items fall through to the default listener.
            val pos = item.position()
            if (pos != null) {
                // Drawer state saving is turned off and the drawer is closed before navigating
                // away.
                navDrawer.getDrawer().setSaveEnabled(false)
                navDrawer.closeMenu()
                // A NavigateAwayHost gets to run the category opening through navigateAway, and
                // the method returns so it is not opened twice.
                if (activity is NavigateAwayHost) {
                    (activity as NavigateAwayHost).navigateAway {
                        helper.openCategory(
                            activity,
                            helper.linkAt(pos)
                        )
                    }
                    return
                }
                helper.openCategory(activity, helper.linkAt(pos))
            } else {
                super.onItemSelected(item)
            }
        }

        /**
         * Called through LinksListener; it builds the same combined list as bind into a new list
         * and gives it straight to the grid, without touching the item's expandedItems.
         */
        override fun notifyChange() {
            val list = ArrayList<NavMenuItemData>()
            val lookup: Map<String, NavMenuItemData> = NavigationMenuItems.provider.loadItems(activity, false)
            helper.linkKeys().forEach {
                if (lookup.containsKey(it)) {
                    list.add(lookup[it]!!)
                }
            }
            if (helper.hasLinks()) {
                for (x in 0 until helper.linkCount()) {
                    val navItem = NavMenuItemData(
                        helper.linkAt(x)?.title(), null, NavigationMenuItems.provider
                            .getIconRes(helper.linkAt(x)?.iconKey()), position = x
                    )
                    list.add(navItem)
                }
            }
            itemsAdapter.list = list
        }
    }

    /**
     * The inflated root is itself a RecyclerView, shown as a 3-column grid of the item's expanded
     * entries.
     */
    open inner class ExpandedViewHolder(parent: ViewGroup) :
        BindingViewHolder<NavMenuItem>(
            inflater.inflate(R.layout.nav_menu_item_expand, parent, false), this@NavMenuItemsAdapter
        ) {

        private val recycler = itemView as RecyclerView

        val itemsAdapter = ExpandedItemsAdapter()

        init {
            recycler.layoutManager = GridLayoutManager(activity, 3)
            recycler.adapter = itemsAdapter
        }

        override fun bind(item: NavMenuItem?) {
            // The grid shows the item's own expandedItems list, so ExpandedLinksViewHolder fills
            // that list before calling this.
            itemsAdapter.list = (item as NavMenuGeneralItem).expandedItems()
        }

        open fun onItemSelected(item: NavMenuItemData) {
            // Base behavior just forwards the entry; ExpandedLinksViewHolder overrides it for
            // helper links.
            actionListener?.onItemClick(item)
        }

        inner class ExpandedItemsAdapter :
            RecyclerView.Adapter<ExpandedItemsAdapter.ExpandedActionViewHolder>() {

            /**
             * Every assignment rebinds the whole grid through notifyDataSetChanged.
             */
            var list = listOf<NavMenuItemData>()
                set(value) {
                    field = value
                    notifyDataSetChanged()
                }

            override fun onBindViewHolder(holder: ExpandedActionViewHolder, position: Int) {
                bindAction(holder, position)
            }

            private fun bindAction(holder: ExpandedActionViewHolder, position: Int) {
                val item = list[position]
                val iconRes = item.iconRes()
                // A resource id is used when present; otherwise the icon is loaded asynchronously
                // and delivered through the holder's observer.
                if (iconRes != null) {
                    holder.icon.setImageResource(iconRes)
                } else {
                    item.loadIcon(holder.icon.context, holder.drawableObserver)
                }
                holder.text.text = item.title()
                holder.root.setOnClickListener {
                    onItemClick(item, this@ExpandedViewHolder)
                }
                // The dot shows when the entry's badge has text or the global yellow-dot flag is
                // on.
                val isVisible = item.badge()?.text() != null ||
                        ControlFlags.yellowDot.isEnabled()

                BaseUIUtil.setVisible(holder.dot, isVisible)

                if (isVisible) {
                    // With the yellow-dot flag the fixed yellow drawable wins; otherwise the
                    // badge's drawable is used.
                    holder.dot.background =
                        if (ControlFlags.yellowDot.isEnabled())
                            ResourceStrings.getDrawable(R.drawable.nav_yellow_dot)
                        else item.badge()?.drawable()
                }
            }

            private fun onItemClick(
                item: NavMenuItemData,
                owner: ExpandedViewHolder
            ) {
                (item.badge() as? NavMenuItemData.Clickable)?.onClick()
                owner.onItemSelected(item)
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): ExpandedActionViewHolder {
                return ExpandedActionViewHolder(
                    inflater.inflate(
                        R.layout.nav_menu_action_item, parent, false
                    )
                )
            }

            override fun getItemCount(): Int {
                return list.size
            }

            inner class ExpandedActionViewHolder(val root: View) :
                RecyclerView.ViewHolder(root) {
                val icon: ImageView = root.findViewById(R.id.action_icon_image)
                val text: TextView = root.findViewById(R.id.action_text)
                val dot: View = root.findViewById(R.id.notification_dot)

                /**
                 * One observer per holder, so async icons are delivered to whichever entry the
                 * holder currently shows.
                 */
                val drawableObserver = Observer<Drawable> {
                    onDrawable(this, it)
                }

                private fun onDrawable(owner: ExpandedActionViewHolder, drawable: Drawable?) {
                    // The drawable is applied through post, so it is set from the view's message
                    // queue on the UI thread.
                    owner.icon.post {
                        owner.icon.setImageDrawable(drawable)
                    }
                }
            }
        }
    }

    inner class FooterViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_footer, parent, false), this@NavMenuItemsAdapter
    ) {

        /**
         * The logout handler is set once in init; bind has nothing to do for this row.
         */
        private val logoutButton: Button = itemView.findViewById(R.id.logout_btn)

        init {
            logoutButton.setOnClickListener {
                onLogout()
            }
        }

        private fun onLogout() {
            // Asks the activity to show its dialog with id 3 and then closes the drawer.
            activity.showDialog(3)
            navDrawer.closeMenu()
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
        }
    }

    /**
     * Passes 0 as the impact icon, so the header's account icon appears only in overview mode.
     */
    inner class HeaderViewHolder(parent: ViewGroup) :
        BaseAccountViewHolder(
            inflater.inflate(R.layout.nav_menu_header, parent, false),
            this@NavMenuItemsAdapter,
            R.id.account_text,
            R.id.account_type_text,
            R.id.account_icon_readonly,
            R.id.ibkr_icon,
            R.drawable.readonly,
            0
        ) {
        private val logoContainer: View = itemView.findViewById(R.id.logo_company_container)
        private val ibText: TextView = itemView.findViewById(R.id.ib_text)
        private val servicesButton: TextView = itemView.findViewById(R.id.servicesButton)
        private val ibIcon: ImageView = itemView.findViewById(R.id.ib_icon)
        private val simTradingSign: TextView = itemView.findViewById(R.id.sim_trading_sign)
        private val accountClickArea: LinearLayout = itemView.findViewById(R.id.account_click_area)

        private val switchView: View = itemView.findViewById(R.id.new_account_menu_switch)
        private val switch: SwitchCompat = switchView.findViewById(R.id.item_switch)

        init {
            // The logo shares the debug tap detector; the account area opens the account screen
            // unless it is already showing.
            logoContainer.setOnClickListener(settingsClickListener)
            accountClickArea.setOnClickListener {
                openAccountActivity(it)
            }
            IbKeyServicesFragment.bindTo(
                servicesButton,
                activity.supportFragmentManager
            )
            // Without a company logo, the default logo is shown at wrap_content width and the text
            // beside it is hidden.
            if (AccountSession.instance().getCompanyLogo() == null) {
                ibIcon.setImageResource(R.drawable.ib_logo)
                BaseUIUtil.setVisible(ibText, false)
                val lp = ibIcon.layoutParams as RelativeLayout.LayoutParams
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                ibIcon.layoutParams = lp
            } else {
                BaseUIUtil.setVisible(ibText, true)
                // In demo mode the title is the app name and the company logo bitmap replaces the
                // icon; otherwise a fixed title is shown next to the layout's icon.
                ibText.text = if (Control.isDemoMode()) Control.getAppName() else "Handy Trader"
                if (Control.isDemoMode() && AccountSession.instance().getCompanyLogo() != null) {
                    ibIcon.setImageBitmap(AccountSession.instance().getCompanyLogo())
                }
            }
            // Tapping the menu switch turns the new account menu off and recreates the activity.
            switchView.setOnClickListener {
                toggleNewMenu(this)
            }
        }

        override fun updateView() {
            super.updateView()
            // Adds the simulated-trading sign to the shared account view update.
            BaseUIUtil.setupSimulatedTradingWatermark(simTradingSign)
        }

        override fun bind(item: NavMenuItem?) {
            // Registration happens on every bind, not once, so refreshAccountItems reaches the
            // header however often it was rebound.
            twoFactorHolders.add(this)
            super.bind(item)
            // The services button is refreshed after the account views are updated.
            IbKeyServicesFragment.refresh(servicesButton)
        }

        private fun openAccountActivity(view: View) {
            // The account screen is opened in root mode only when the current activity is not
            // already an AccountActivity; the drawer closes either way.
            if (ActivityCollapser.isInstanceOfClass(activity, AccountActivity::class.java).not()) {
                val intent =
                    Intent(activity, AccountActivity::class.java).apply {
                        putExtra("open_in_root", true)
                    }
                navDrawer.openActivity(AccountFragment::class.java, intent)
            }
            navDrawer.closeMenu()
        }

        private fun toggleNewMenu(owner: HeaderViewHolder) {
            // The switch is toggled only for its look; the setting is written as false and the
            // activity is recreated, so the whole menu is rebuilt.
            owner.switch.toggle()
            ActivityUtils.setNewAccountMenu(false)
            activity.recreate()
        }
    }

    /**
     * Invested variant: the net-liq label, cash row and chart are hidden, and the buying power row
     * shows the cash value instead.
     */
    inner class ImpactInvestedSummaryViewHolder(
        inflater: LayoutInflater, parent: ViewGroup, adapter: SelectionAdapter<*, *>
    ) : ImpactAccountSummaryViewHolder(inflater, parent, adapter) {

        init {
            // The invested label text is fixed once at construction.
            investedLabel.setText(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC)
        }

        override fun bindPrimary(view: View, data: ImpactAccountSummaryItem) {
            view.isVisible = false
        }

        override fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryColor: Int,
            negativeColor: Int,
            data: ImpactAccountSummaryItem
        ) {
            cashLabelTV.isVisible = false
            cashValueTV.isVisible = false
        }

        override fun bindChart(
            group: Group,
            progress: ProgressBar,
            data: ImpactAccountSummaryItem
        ) {
            group.isVisible = false
        }

        override fun bindBuyingPower(data: ImpactAccountSummaryItem) {
            // Reuses the buying power label and value views, but with cash text; without cash text
            // both are hidden.
            with(StringUtils.hasText(data.cash())) {
                if (this) {
                    buyingPowerValue.text = data.cash()
                }
                buyingPowerValue.isVisible = this
                buyingPowerLabel.isVisible = this
            }
        }
    }

    /**
     * Cash variant: the cash label and color follow the cash sign, the net-liq label appears for a
     * negative net-liq value, and a chart shows the invested share.
     */
    inner class ImpactCashSummaryViewHolder(
        inflater: LayoutInflater, parent: ViewGroup,
        adapter: SelectionAdapter<*, *>
    ) : ImpactAccountSummaryViewHolder(inflater, parent, adapter) {

        override fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryColor: Int,
            negativeColor: Int,
            data: ImpactAccountSummaryItem
        ) {
            // NaN counts as non-negative; for example cash of -250.0 picks the alternate label and
            // the negative color, while NaN or 0 keeps the standard label and the primary color.
            val isNegative = data.cashValue().isNaN().not() && data.cashValue() < 0
            val labelId = when {
                isNegative -> R.string.IMPACT_NAVMENU_ACCOUNT_CASH_2
                else -> R.string.PORTFOLIO_CASH_ROW_CASH
            }

            val color = when {
                isNegative -> negativeColor
                else -> primaryColor
            }

            cashLabelTV.setText(labelId)
            cashValueTV.setTextColor(color)
            // Cash text is replaced only when present, so the label and color can change while the
            // previous text stays.
            if (StringUtils.hasText(data.cash())) {
                cashValueTV.text = data.cash()
            }
        }

        override fun bindPrimary(view: View, data: ImpactAccountSummaryItem) {
            // Visible only for a real negative net-liq value; NaN or 0 hides it.
            view.isVisible = (data.netLiqValue().isNaN().not() && data.netLiqValue() < 0)
        }

        override fun bindChart(
            group: Group,
            progress: ProgressBar,
            data: ImpactAccountSummaryItem
        ) {
            // The chart shows only when both values are real and non-negative. Progress is the
            // invested share in percent: invested 300 and cash 100 give 300 / 400 * 100 = 75; when
            // both are 0 it is 0 rather than a division by zero.
            with(data.investedValue().isNaN().not() && data.investedValue() >= 0 && data.cashValue().isNaN().not() && data.cashValue() >= 0) {
                group.isVisible = this
                if (this) {
                    val total = data.investedValue() + data.cashValue()
                    val progressValue: Int = when {
                        total != 0.0 -> (data.investedValue() / total * 100).roundToInt()
                        else -> 0
                    }
                    progress.progress = progressValue
                }
            }
        }
    }

    inner class ReferAFriendViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_impact_refer_a_friend, parent, false), this@NavMenuItemsAdapter
    ) {
        private val getText = itemView.findViewById<TextView>(R.id.get_text)

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            // The item must be a NavMenuGeneralItem, or the cast throws; clicks forward its data
            // to the action listener.
            itemView.setOnClickListener(onClickListener(item as NavMenuGeneralItem))

            // The fee text resource depends on the central brand flag.
            getText.setText(
                if (ControlFlags.isCentralBrand()) R.string.GLOBAL_REFERRAL_FEE
                else R.string.IMPACT_REFERRAL_FEE
            )
        }

        private fun onClickListener(data: NavMenuGeneralItem): View.OnClickListener {
            return View.OnClickListener {
                data.data()?.let {
                    actionListener?.onItemClick(it)
                }
            }
        }
    }

    /**
     * Overrides the view ids that NavItemViewHolder looks up while it is being constructed, so
     * those ids must be constants that need no subclass state.
     */
    inner class ImpactCounterViewHolder(parent: ViewGroup) :
        CounterViewHolder(parent, R.layout.nav_menu_item_with_counter_impact) {

        private val details: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun captionId(): Int = R.id.captionTextView

        override fun iconId(): Int = R.id.iconImageView

        override fun bind(item: NavMenuItem?) {
            // The base bind puts the title into the caption and sets the badge; this then moves
            // the title into details and puts the subtitle in the caption.
            super.bind(item)

            if (item != null) {
                item as NavMenuGeneralItem
                details.text = item.data()?.title()
                caption.text = item.data()?.subtitle()
            }
        }
    }

    /**
     * Logout row with a privacy toggle and a hotkey button; it registers for account reloads so
     * the toggle follows privacy changes.
     */
    inner class LogoutViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*, *>
    ) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_logout, parent, false), adapter
    ), Reloadable {

        private val privacyToggle: CheckBox = itemView.findViewById(R.id.privacyModeToggleButton)
        private val logoutButton: Button = itemView.findViewById(R.id.logoutButton)
        private val hotKeyButton: View = itemView.findViewById(R.id.privateHotkeyButton)

        init {
            logoutButton.setOnClickListener { onLogout(this) }
            hotKeyButton.setOnClickListener(settingsClickListener)
            privacyToggle.setOnClickListener { togglePrivacy() }
            // Reloads rerun refreshState, keeping the toggle in step with the activity.
            twoFactorHolders.add(this)
        }

        override fun reload() {
            refreshState()
        }

        // Clicks on the item itself are ignored; only the logout button performs the item click
        override fun onClick() {
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            refreshState()
        }

        private fun refreshState() {
            val isPrivacyMode = PersistentConfig.instance.isPrivacyMode()
            // The toggle is shown only when privacy mode is enabled in the persistent config; its
            // checked state mirrors the activity's current privacy mode.
            BaseUIUtil.setVisible(privacyToggle, isPrivacyMode)
            val activity = activity
            if (activity is BaseActivity<*>) {
                privacyToggle.isChecked = activity.privacyMode()
            }
        }

        private fun onLogout(owner: LogoutViewHolder) {
            // Logout goes through the base class click handling, reached via superOnClick because
            // this holder overrides onClick with an empty body.
            owner.superOnClick()
        }

        private fun togglePrivacy() {
            val activity = activity
            if (activity is BaseActivity<*>) {
                // Toggling is left to the activity; the checkbox state is updated again on the
                // next reload or bind.
                activity.togglePrivacyMode()
            }
        }

        private fun superOnClick() {
            super.onClick()
        }
    }

    /**
     * Banner announcing the menu deprecation, with acknowledge, close and restore buttons; each
     * one dismisses the banner, and the restore and learn-more options are passed on to
     * NavMenuSwitchListener.
     */
    inner class DeprecationBannerViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_deprecation_banner, parent, false), this@NavMenuItemsAdapter
    ) {
        private val description = itemView.findViewById<TextView>(R.id.tvDesc)
        private val closeButton = itemView.findViewById<ImageButton>(R.id.ivClose)
        private val ackButton = itemView.findViewById<Button>(R.id.btnAck)
        private val restoreButton = itemView.findViewById<Button>(R.id.btnRestoreNavMenu)

        init {
            // Replaces the app-name placeholder in the description with the app's contract name.
            description.text = ContractStrings.replaceAppNames(
                ResourceStrings.getString(R.string.NAV_MENU_DEPRECATION_BANNER_DESC),
                "\${mobileTws}"
            )
            // The acknowledge button reads as learn more when a learn-more link exists, otherwise
            // as got it.
            ackButton.text = ResourceStrings.getString(
                if (DeprecationUtils.hasLearnMoreLink()) R.string.LEARN_MORE_TITLE_CASE else R.string.GOT_IT
            )
        }

        fun dismiss(item: NavMenuItem, restoreMenu: Boolean = false, learnMore: Boolean = false) {
            val config = PersistentConfig.instance
            // The dismissed flag is saved before the fade starts; the 500 ms fade starts by
            // itself, and its end listener refreshes the row and menu and runs the restore or
            // changelog steps. With no config, nothing happens.
            if (config != null) {
                config.setNavMenuDeprecationBannerDismissed(true)
                itemView.animate().alpha(0.0f).setDuration(500L)
                    .setListener(NavMenuSwitchListener(this@NavMenuItemsAdapter, item, restoreMenu, learnMore))
            }
        }

        override fun bind(item: NavMenuItem?) {
            if (item != null) {
                // Only the acknowledge button can request the changelog, and only when a
                // learn-more link exists; the restore button requests a return to the legacy menu.
                ackButton.setOnClickListener { dismiss(item, learnMore = DeprecationUtils.hasLearnMoreLink()) }
                closeButton.setOnClickListener { dismiss(item) }
                restoreButton.setOnClickListener { dismiss(item, true) }
            }
        }
    }

    /**
     * Basic menu row; the icon, caption and badge ids come from open functions called during
     * construction, so subclasses can use layouts with other ids.
     */
    open inner class NavItemViewHolder(
        @LayoutRes id: Int,
        parent: ViewGroup
    ) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(id, parent, false), this@NavMenuItemsAdapter
    ) {
        private val icon: ImageView = itemView.findViewById(iconId())
        val caption: TextView = itemView.findViewById(captionId())
        /**
         * May be null when the layout has no badge view; bindBadge checks for that.
         */
        val badge = itemView.findViewById<TextView>(badgeId())

        @IdRes
        open fun badgeId(): Int = R.id.new_badge

        @IdRes
        open fun captionId(): Int = R.id.nav_text

        @IdRes
        open fun iconId(): Int = R.id.nav_icon_image

        override fun bind(item: NavMenuItem?) {
            // Null items leave the row as it was.
            if (item != null) {
                item as NavMenuGeneralItem
                caption.text = item.data()?.title()
                // The selection state marks the row activated and swaps in the active icon when
                // one exists; otherwise the normal icon stays.
                val isSelected = item.data()?.isSelected(activity)!!
                itemView.isActivated = isSelected
                item.data()?.let { data ->
                    data.iconRes()?.let {
                        icon.setImageResource(it)
                    }
                    if (isSelected) {
                        data.activeIconRes()?.let {
                            icon.setImageResource(it)
                        }
                    }
                }
                // The listener comes from an open function, so counter rows can add their own
                // extras before forwarding.
                itemView.setOnClickListener(clickListener(item))
                bindBadge(item)
            }
        }

        open fun bindBadge(item: NavMenuGeneralItem?) {
            if (badge != null && item != null) {
                val text = item.data()?.badge()?.text()
                // Sets visibility only; the badge text itself is left untouched here.
                val isVisible = text != null || ControlFlags.yellowDot.isEnabled()
                BaseUIUtil.setVisible(badge, isVisible)
            }
        }

        open fun clickListener(item: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener { onClick(item) }
        }

        private fun onClick(item: NavMenuGeneralItem?) {
            // A clickable badge is notified before the item goes to the action listener.
            item?.data()?.let {
                (it.badge() as? NavMenuItemData.Clickable)?.onClick()
                actionListener?.onItemClick(it)
            }
        }
    }

    inner class ReferAFriendNavViewHolder(@LayoutRes id: Int, parent: ViewGroup) :
        NavItemViewHolder(id, parent)

    /**
     * Row with a counter badge; a null layout id falls back to the basic counter layout.
     */
    open inner class CounterViewHolder(parent: ViewGroup, @LayoutRes id: Int? = null) :
        NavItemViewHolder(id ?: R.layout.nav_menu_item_basic_with_counter, parent) {

        override fun bindBadge(item: NavMenuGeneralItem?) {
            if (badge != null && item != null) {
                val text = item.data()?.badge()?.text()

                BaseUIUtil.setVisible(
                    badge,
                    text != null || ControlFlags.yellowDot.isEnabled()
                )
                // Unlike the base, the badge shows its text; a null text with the yellow-dot flag
                // on shows an empty visible badge.
                badge.text = text
            }
        }

        override fun clickListener(item: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener { onCounterClick(item, it) }
        }

        private fun onCounterClick(item: NavMenuGeneralItem?, view: View) {
            (item?.data()?.badge() as? NavMenuItemData.Clickable)?.onClick()
            item?.data()?.let {
                // The PENDING_PORTAL_TASKS extra is put on the intent held by the item data, so it
                // stays there for later clicks as well.
                it.intent()?.putExtra("PENDING_PORTAL_TASKS", true)
                actionListener?.onItemClick(it)
            }
        }
    }

    /**
     * Paused-session row whose resume button starts the read-only/read-write switch for the
     * activity.
     */
    inner class PausedSessionViewHolder(parent: ViewGroup) :
        BindingViewHolder<NavMenuItem>(
            inflater.inflate(R.layout.paused_session, parent, false), this@NavMenuItemsAdapter
        ) {
        private val resumeButton = itemView.findViewById<Button>(R.id.btnResume)
        private val readOnlyText = itemView.findViewById<TextView>(R.id.tvReadOnlyMode)

        init {
            resumeButton.setOnClickListener { onResume() }
        }

        private fun onResume() {
            RoRwSwitchLogic.launchForActivity(activity) { onResumed(it as Context) }
        }

        private fun onResumed(context: Context) {
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item as? NavMenuGeneralItem)
        }

        private fun bindItem(item: NavMenuGeneralItem?) {
            val data = item?.data() ?: return
            // The read-only notice text comes from the item's title; items without data keep the
            // earlier text.
            readOnlyText.text = data.title()
        }
    }

    inner class SpacingViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_spacing, parent, false), this@NavMenuItemsAdapter
    ) {

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
        }
    }

    /**
     * Four fixed action slots filled from the item's actionItems in order; the item with key
     * "Notifications" uses the notification button in place of the icon.
     */
    inner class TopActionsViewHolder(parent: ViewGroup) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_top_actions, parent, false), this@NavMenuItemsAdapter
    ) {

        private val action1Container: View = itemView.findViewById(R.id.action_1_container)
        private val action1Icon: ImageView = action1Container.findViewById(R.id.action_icon_image)
        private val action1Text: TextView = action1Container.findViewById(R.id.action_text)
        private val action1Dot: View = action1Container.findViewById(R.id.notification_dot)
        private val action1Notif: TwsNotificationButton =
            action1Container.findViewById(R.id.twsNotificationButton)

        private val action2Container: View = itemView.findViewById(R.id.action_2_container)
        private val action2Icon: ImageView = action2Container.findViewById(R.id.action_icon_image)
        private val action2Text: TextView = action2Container.findViewById(R.id.action_text)
        private val action2Dot: View = action2Container.findViewById(R.id.notification_dot)
        private val action2Notif: TwsNotificationButton =
            action2Container.findViewById(R.id.twsNotificationButton)

        private val action3Container: View = itemView.findViewById(R.id.action_3_container)
        private val action3Icon: ImageView = action3Container.findViewById(R.id.action_icon_image)
        private val action3Text: TextView = action3Container.findViewById(R.id.action_text)
        private val action3Dot: View = action3Container.findViewById(R.id.notification_dot)
        private val action3Notif: TwsNotificationButton =
            action3Container.findViewById(R.id.twsNotificationButton)

        private val action4Container: View = itemView.findViewById(R.id.action_4_container)
        private val action4Icon: ImageView = action4Container.findViewById(R.id.action_icon_image)
        private val action4Text: TextView = action4Container.findViewById(R.id.action_text)
        private val action4Dot: View = action4Container.findViewById(R.id.notification_dot)
        private val action4Notif: TwsNotificationButton =
            action4Container.findViewById(R.id.twsNotificationButton)

        private fun onActionClick(item: NavMenuItemData) {
            actionListener?.onItemClick(item)
        }

        private fun isBadgeTextSet(item: NavMenuItemData): Boolean {
            // The dot shows only for badge text that is non-null, not "" and not "0", and never
            // for the Notifications item: "2" shows it, "0" hides it.
            return item.badge()?.text() != "0" && item.badge()?.text() != "" && item.badge()?.text() != null && item.key() != "Notifications"
        }

        override fun onSelectionChanged(selected: Boolean) {
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            item ?: return

            val viewList = listOf(
                action1Notif,
                action2Notif,
                action3Notif,
                action4Notif
            )
            // Padding on all four notification buttons is cleared on every bind.
            viewList.forEach { it.setPadding(0, 0, 0, 0) }
            item as NavMenuGeneralItem

            // Slots 1 and 2 are updated only when the list has that many entries and are never
            // hidden here; slots 3 and 4 are hidden when the list is shorter.
            if (item.actionItems().size > 0) {
                val action1Item = item.actionItems()[0]
                action1Notif.isVisible = action1Item.key() == "Notifications"
                action1Icon.isVisible = action1Item.key() != "Notifications"

                // The notification slot refreshes its button and forwards container clicks to it;
                // other slots need an icon resource and forward clicks to the action listener.
                if (action1Item.key() == "Notifications") {
                    action1Notif.updateNotificationButton()
                    action1Container.setOnClickListener {
                        action1Notif.performClick()
                    }
                } else {
                    action1Icon.setImageResource(action1Item.iconRes()!!)
                    action1Container.setOnClickListener {
                        onActionClick(action1Item)
                    }
                }

                action1Text.text = action1Item.title()
                // Each slot's activated state follows whether its item is selected for the current
                // activity.
                action1Container.isActivated = action1Item.isSelected(activity)
                action1Dot.isVisible = isBadgeTextSet(action1Item)
            }

            if (item.actionItems().size > 1) {
                val action2Item = item.actionItems()[1]

                action2Notif.isVisible = action2Item.key() == "Notifications"
                action2Icon.isVisible = action2Item.key() != "Notifications"
                if (action2Item.key() == "Notifications") {
                    action2Notif.updateNotificationButton()
                    action2Container.setOnClickListener {
                        action2Notif.performClick()
                    }
                } else {
                    action2Icon.setImageResource(action2Item.iconRes()!!)
                    action2Container.setOnClickListener {
                        onActionClick(action2Item)
                    }
                }

                action2Text.text = action2Item.title()
                action2Container.isActivated = action2Item.isSelected(activity)
                action2Dot.isVisible = isBadgeTextSet(action2Item)
            }

            if (item.actionItems().size > 2) {
                val action3Item = item.actionItems()[2]
                action3Container.isVisible = true

                action3Notif.isVisible = action3Item.key() == "Notifications"
                action3Icon.isVisible = action3Item.key() != "Notifications"

                if (action3Item.key() == "Notifications") {
                    action3Notif.updateNotificationButton()
                    action3Container.setOnClickListener {
                        action3Notif.performClick()
                    }
                }
                else {
                    action3Icon.setImageResource(action3Item.iconRes()!!)
                    action3Container.setOnClickListener {
                        onActionClick(action3Item)
                    }
                }

                action3Text.text = action3Item.title()
                action3Container.isActivated = action3Item.isSelected(activity)
                action3Dot.isVisible = isBadgeTextSet(action3Item)
            } else {
                action3Container.isVisible = false
            }

            if (item.actionItems().size > 3) {
                val action4Item = item.actionItems()[3]
                action4Container.isVisible = true

                action4Notif.isVisible = action4Item.key() == "Notifications"
                action4Icon.isVisible = action4Item.key() != "Notifications"

                if (action4Item.key() == "Notifications") {
                    action4Notif.updateNotificationButton()
                    action4Container.setOnClickListener {
                        action4Notif.performClick()
                    }
                }
                else {
                    action4Icon.setImageResource(action4Item.iconRes()!!)
                    action4Container.setOnClickListener {
                        onActionClick(action4Item)
                    }
                }
                action4Text.text = action4Item.title()
                action4Container.isActivated = action4Item.isSelected(activity)
                action4Dot.isVisible = isBadgeTextSet(action4Item)
            } else {
                action4Container.isVisible = false
            }
        }
    }

    /**
     * Nested class, not inner; it reaches the adapter through its adapter property and resolves
     * its item by adapter position at click time, not at bind time.
     */
    class TwoFactorViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*, *>
    ) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_twofactor, parent, false), adapter
    ) {

        val icon: ImageView = itemView.findViewById(R.id.iconImageView)
        val content: LinkTextView = itemView.findViewById(R.id.contentTextView)
        val primaryButton: TextView = itemView.findViewById(R.id.primaryActionButton)
        val secondaryButton: TextView = itemView.findViewById(R.id.secondaryActionButton)

        init {
            // Applies a constraint set loaded from a separate layout onto this row's
            // ConstraintLayout.
            val constraints = ConstraintSet()
            constraints.load(itemView.context, R.layout.nav_menu_item_twofactor_constraints)
            constraints.applyTo(itemView as ConstraintLayout)
            // The row itself takes no clicks; only the link and the two buttons respond.
            itemView.setOnClickListener(null)
            val adapt = this.adapter as NavMenuItemsAdapter
            // Link clicks, primary and secondary clicks all carry the holder's current
            // adapterPosition to the adapter.
            content.linkClickCallback({ onLinkClick(adapt, this) }, true)
            primaryButton.setOnClickListener { onPrimary(adapt, this) }
            secondaryButton.setOnClickListener { onSecondary(adapt, this) }
        }

        private fun onLinkClick(adapt: NavMenuItemsAdapter, owner: TwoFactorViewHolder) {
            adapt.onTwoFactorUrlClick(owner.adapterPosition)
        }

        private fun onPrimary(adapt: NavMenuItemsAdapter, owner: TwoFactorViewHolder) {
            adapt.onTwoFactorActionClick(owner.adapterPosition, true)
        }

        private fun onSecondary(adapt: NavMenuItemsAdapter, owner: TwoFactorViewHolder) {
            // When the primary button is gone, the secondary button carries the primary action
            adapt.onTwoFactorActionClick(owner.adapterPosition, owner.primaryButton.isGone)
        }

        override fun bind(item: NavMenuItem?) {
            bindItem(item as NavMenuTwoFactorItem)
        }

        private fun bindItem(item: NavMenuTwoFactorItem) {
            icon.setImageResource(item.iconRes())
            icon.imageTintList = item.tint()
            content.setText(item.content())
            content.stripUnderLines()
            // A non-zero secondary resource shows two buttons; otherwise only the secondary view
            // stays visible, carrying the primary text, and the primary button is hidden.
            when {
                item.secondaryRes() != 0 -> {
                    secondaryButton.setText(item.secondaryRes())
                    primaryButton.isVisible = true
                    primaryButton.text = item.primaryText()
                }
                else -> {
                    secondaryButton.text = item.primaryText()
                    primaryButton.isVisible = false
                }
            }
        }
    }

    /**
     * Row that hosts a web-app fragment of the given class under the given tag; the fragment is
     * created on attach and removed on detach.
     */
    inner class WebAppViewHolder(
        parent: ViewGroup,
        private val tag: String,
        private val fragmentClass: Class<*>
    ) : BindingViewHolder<NavMenuItem>(
        inflater.inflate(R.layout.nav_menu_item_webapp, parent, false), this@NavMenuItemsAdapter
    ), Detachable {

        var fragment: RestWebAppFragment<*>? = null

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
        }

        fun attachFragment() {
            // Creates the fragment only when none exists and the drawer is visible at the start
            // edge; it replaces the contents of webapp_root synchronously and registers the holder
            // so clearItems removes the fragment.
            if (fragment == null && navDrawer.getDrawer().isDrawerVisible(GravityCompat.START)) {
                // The class is instantiated by reflection, so it needs a no-argument constructor
                // and must be a RestWebAppFragment.
                fragment = fragmentClass.newInstance() as RestWebAppFragment<*>
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.webapp_root, fragment!!, tag)
                    .commitNowAllowingStateLoss()
                items.add(this)
            }
        }

        override fun detach() {
            // Removes the fragment synchronously and clears the field, so the next attach creates
            // a fresh one; the holder stays in items until clearItems empties it.
            fragment?.let {
                activity.supportFragmentManager.beginTransaction().remove(it)
                    .commitNowAllowingStateLoss()
                fragment = null
            }
        }
    }

    /**
     * Uses the themed inflater passed in by onCreateViewHolder instead of the adapter's inflater.
     */
    inner class WhatIsNewViewHolder(parent: ViewGroup, inflater: LayoutInflater) :
        BindingViewHolder<NavMenuItem>(
            inflater.inflate(R.layout.home_config_what_is_new, parent, false), this@NavMenuItemsAdapter
        ) {
        private val desc = itemView.findViewById<TextView>(R.id.tvDesc)

        override fun bind(item: NavMenuItem?) {
            bindItem(item)
        }

        private fun bindItem(item: NavMenuItem?) {
            item as NavMenuGeneralItem
            // The item must be a NavMenuGeneralItem, or the cast throws; a tap forwards its data
            // to the action listener.
            itemView.setOnClickListener(onClickListener(item))
            desc.text = item.data()?.description()
        }

        private fun onClickListener(data: NavMenuGeneralItem): View.OnClickListener {
            return View.OnClickListener {
                data.data()?.let {
                    actionListener?.onItemClick(it)
                }
            }
        }
    }

    interface Refreshable {
        /**
         * Called by notifyPrivacyChanged when privacy mode changes.
         */
        fun refresh()
    }

    interface Reloadable {
        /**
         * Called by refreshAccountItems for every entry in twoFactorHolders.
         */
        fun reload()
    }

    interface NavMenuActionListener {
        /**
         * Receives item clicks, two-factor actions, metrics clicks and URL opens from the rows;
         * any parameter type can arrive in onItemClick.
         */
        fun onItemClick(item: Any)

        fun onTwoFactorActionClick(action: MenuItemTwoFactorHolder.Action)

        fun onMetricsClick()

        fun onOpenUrl(url: String?)
    }

    interface Detachable {
        /**
         * Called by clearItems; implementations release views or fragments they hold.
         */
        fun detach()
    }
}


/**
 * Account buttons controller for the nav menu.
 */
internal class AccountButtonsController(
    private val holder: NavMenuItemsAdapter.ImpactAccountSummaryViewHolder,
    private val adapter: NavMenuItemsAdapter,
    manager: FragmentManager?
) :
    AccountButtonsBase(manager!!) {

    /**
     * Visibility follows the holder's deposit and withdraw rules; both click handlers call the
     * base class's refreshButtons.
     */
    override fun refreshButtons() {
        holder.depositButton.visibility = if (holder.canDeposit()) View.VISIBLE else View.GONE
        holder.withdrawButton.visibility = if (holder.canWithdraw()) View.VISIBLE else View.GONE
        //default behaviour
        holder.depositButton.setOnClickListener {
            super.refreshButtons()
        }
        //default behaviour
        holder.withdrawButton.setOnClickListener {
            super.refreshButtons()
        }
    }

    override fun hideButtons() {
        // hide both buttons
        holder.depositButton.visibility = View.GONE
        holder.withdrawButton.visibility = View.GONE
    }

    /**
     * Same visibility rules as refreshButtons, but clicks navigate to the account deposit or
     * withdraw route for the adapter's activity.
     */
    public override fun bindDepositWithdrawButtons() {
        holder.depositButton.visibility = if (holder.canDeposit()) View.VISIBLE else View.GONE
        holder.withdrawButton.visibility = if (holder.canWithdraw()) View.VISIBLE else View.GONE
        holder.depositButton.setOnClickListener {
            AccountNavigator.navigateTo(adapter.activity, "account_deposit")
        }
        holder.withdrawButton.setOnClickListener {
            AccountNavigator.navigateTo(adapter.activity, "account_withdraw")
        }
    }
}

/**
 * Function object that returns the adapter's lazy BitmapFragment; the first invoke triggers the
 * fragment lookup or add.
 */
internal class BitmapFragmentFactory(private val receiver: NavMenuItemsAdapter) : () -> BitmapFragment {
    override fun invoke(): BitmapFragment = receiver.bitmapFragmentLazy
}
