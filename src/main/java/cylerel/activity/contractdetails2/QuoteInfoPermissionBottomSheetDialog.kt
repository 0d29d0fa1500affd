/*
 * Shows a bottom sheet of quote-info and permission rows for one contract: trading permission,
 * contract clarification, market data, the upgrade link, trading restriction, margin and
 * shortability. create() puts the conid-exchange and legs position into the fragment arguments,
 * and getSubscription() either reuses a subscription found under this dialog's key or builds a
 * ContractDetailsSubscription from those arguments. Lifecycle callbacks are forwarded to a
 * FragmentLifecycleLogic made in onCreate. onViewCreated builds one RowItem per row over the
 * inflated layout, and each updateFromRecord call shows or hides every row and then lets each row
 * bind itself. IconRowItem gives most rows shared icon, title and description views and draws the
 * layered icons.
 */
package cylerel.activity.contractdetails2

import account.AllocationDetailsHolder
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.contract.QuoteInfoAndPermission
import app.login.AccountSubscriptionKeys
import quotes.ConditionCellItem
import control.Control
import control.ControlFlags
import control.Record
import oca.OcaFragmentCallbacks
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.base.AsyncActivityHost
import cylerel.activity.base.FragmentLifecycleLogic
import cylerel.activity.contractdetails.TradingPermissions
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.columnchooser.CategoryIcons
import cylerel.shared.ui.TwsBottomSheetDialogFragment
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.TrackingUtil
import navigation.AccountNavigator
import ssoserver.AuthHeader
import strings.ResourceStrings
import util.LogSink
import util.StringUtils

class QuoteInfoPermissionBottomSheetDialog :
    TwsBottomSheetDialogFragment(),
    OcaFragmentCallbacks,
    ActivityFeatures {

    /**
     * Hands this dialog itself to ActivityFeatures as the fragment it works with.
     */
    override val fragment: QuoteInfoPermissionBottomSheetDialog
        get() {
            return this
        }

    /**
     * The key is named after this class. When attached, it is chained under the host's key, so the
     * host activity must be an AsyncActivityHost or the cast throws ClassCastException. When
     * detached, the key stands alone, so the two cases give different keys.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey? {
        val hostActivity = activity
        return if (hostActivity != null) {
            val parentKey = (hostActivity as AsyncActivityHost).createSubscriptionKey()
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialog::class.java.name, parentKey)
        } else {
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialog::class.java.name)
        }
    }

    /**
     * Looks only inside this fragment's inflated view, so it gives null before the view is created
     * or after it is destroyed.
     */
    override fun findViewById(id: Int): View? {
        return getView()?.findViewById(id)
    }

    /**
     * Made in onCreate; the lifecycle overrides below call into it and so depend on onCreate
     * having run first.
     */
    private lateinit var viewLifecycle: FragmentLifecycleLogic
    /**
     * Cache filled lazily by getSubscription; locateSubscription and contractClarificationText
     * read it directly and never create it.
     */
    private var subscription: ContractDetailsSubscription? = null

    /**
     * Filled in onViewCreated; updateFromRecord before that throws
     * UninitializedPropertyAccessException, since the property is lateinit.
     */
    private lateinit var quoteInfoItems: Array<RowItem>

    companion object {
        @JvmStatic
        fun newInstance(record: Record): QuoteInfoPermissionBottomSheetDialog {
            return create(record)
        }

        // The two argument keys written here must match the ones getSubscription reads back.
        fun create(record: Record): QuoteInfoPermissionBottomSheetDialog {
            val bottomSheetDialog = QuoteInfoPermissionBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putString("cylerel.activity.conidExchange", record.conidEx())
                    putString("cylerel.activity.legs.position", record.legsPosition())
                }
            }
            return bottomSheetDialog
        }
    }

    /**
     * Three steps: keep the cached value, else look one up in the registry by this dialog's key,
     * else build a new one from the arguments. requireArguments throws when there are no
     * arguments, and !! throws when a key is missing, so the dialog must be made through create.
     */
    override fun getSubscription(): ContractDetailsSubscription {
        if (subscription == null) {
            subscription =
                AccountSubscriptionKeys.findSubscription(createSubscriptionKey()) as ContractDetailsSubscription?
        }

        if (subscription == null) {
            val conidExchange = requireArguments().getString("cylerel.activity.conidExchange")!!
            val legsPos = requireArguments().getString("cylerel.activity.legs.position")!!
            subscription = ContractDetailsSubscription(createSubscriptionKey(), conidExchange, legsPos)
        }

        return subscription!!
    }

    /**
     * Reads the cached field, so getSubscription must already have run or the !! throws.
     */
    private fun contractClarificationText(): String? {
        return subscription!!.contractClarification()
    }

    /**
     * Gives null until getSubscription has run; unlike getSubscription it never builds one.
     */
    fun locateSubscription(): BaseSubscription? = subscription
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewLifecycle = FragmentLifecycleLogic(this)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.quote_info_permission_bottom_sheet_dialog, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewLifecycle.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewLifecycle.onPause()
    }

    /**
     * Returns false for every id, whatever the dialog and arguments.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        viewLifecycle.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewLifecycle.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        viewLifecycle.onStop()
    }

    /**
     * Rows are built here because each looks up its views in the inflated layout. The array order
     * is the order in which updateFromRecord binds them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        quoteInfoItems = arrayOf(
            TradingPermissionItem(view, activity),
            ContractClarificationItem(view, this@QuoteInfoPermissionBottomSheetDialog),
            MarketDataItem(view),
            UpgradeMarketDataItem(view, logger()),
            TradingIneligibilityItem(view),
            MarginInfoItem(view),
            ShortabilityItem(view)
        )
    }

    /**
     * setVisible(true) runs before bind, so a row that hides itself in bind wins. With no quote
     * info every row is hidden and none is bound, so rows keep their previous contents.
     */
    override fun updateFromRecord(record: Record) {
        val quoteInfo = record.quoteInfoAndPermission()

        quoteInfoItems.forEach { item ->
            item.setVisible(quoteInfo != null)
            quoteInfo?.let { qi -> item.bind(record, qi) }
        }
    }

    /**
     * m_view is the row's own root view, which subclasses find inside the sheet and pass in.
     */
    abstract class RowItem(rootView: View) {
        val m_view = rootView
        abstract fun bind(record: Record, quoteInfo: QuoteInfoAndPermission)

        fun setVisible(vis: Boolean) {
            m_view.visibility = if (vis) View.VISIBLE else View.GONE
        }
    }

    /**
     * Row for whether the contract can be traded, with an enable-trading button. The click uses
     * the last bound record, so a click before the first bind does nothing.
     */
    class TradingPermissionItem(rootView: View, activity: FragmentActivity?) : IconRowItem(rootView.findViewById(R.id.quote_info_trading_permission)) {
        private val m_enableButton: Button = rootView.findViewById<Button>(R.id.enable_trading)
        private var m_currentRecord: Record? = null

        init {
            m_enableButton.setOnClickListener {
                onEnableTradingClick(m_currentRecord, activity)
            }
            // Padding is cleared so the layered drawable from applyIcon, which sets its own
            // insets, fills the view.
            iconImageView.setPadding(0, 0, 0, 0)
        }

        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            m_currentRecord = record

            val descriptor = ConditionCellItem.manager().find(quoteInfo.tradingPermissionKey())

            // The icon is only redrawn when the record has a category icon URL, so otherwise the
            // old icon stays. isGood needs all three of canTrade, trading enabled and empty
            // ineligibility reasons. The badge is drawn when trading is not restricted and the
            // selected account's allocation type is ACCOUNT.
            record.categoryIcon()?.let { imageUrl ->
                val canTrade = record.canTrade() && TradingPermissions.isTradingEnabled(record) &&
                        StringUtils.isEmpty(record.tradingIneligibilityReasons())
                val selectedAccount = Control.getInstance().getSelectedAccount()
                val isTradingRestrictedForAM = !TradingPermissions.isTradingRestricted(record) && selectedAccount != null &&
                        selectedAccount.allocationType() == AllocationDetailsHolder.AllocationType.ACCOUNT

                // !! requires loadIcon to give a drawable for this URL.
                val drawable = CategoryIcons.loadIcon(iconImageView.context, imageUrl)!!
                applyIcon(isGood = canTrade, overlay = isTradingRestrictedForAM, descriptor, drawable = drawable)
            }

            // Builds "symbol - extendedTitle" with the symbol bold. For symbol "ABC" and extended
            // title "X" the text is "ABC - X" with chars 0..3 bold; a null or empty extended title
            // leaves "ABC " with a trailing space.
            val shortcut = record.extendedTitle()?.let { (if (it.isEmpty()) "" else "- " + record.extendedTitle()) } ?: ""
            val symbol = StringUtils.notNull(record.symbol())
            val title = SpannableString("$symbol $shortcut")
            title.setSpan(StyleSpan(Typeface.BOLD), 0, symbol.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleView.text = title

            // Both parts present gives "description - exchange", one part gives that part alone,
            // and neither gives "" with the view gone.
            val conidExchange = record.exchangeDescription()
            val description =
                if (StringUtils.isNotNull(record.description()) && StringUtils.isNotNull(conidExchange)) {
                    "${record.description()} - $conidExchange"
                } else if (StringUtils.isNotNull(conidExchange)) {
                    conidExchange
                } else if (StringUtils.isNotNull(record.description())) {
                    record.description()
                } else {
                    ""
                }
            descriptionView.text = description
            descriptionView.visibility = if (StringUtils.isNotEmpty(description)) View.VISIBLE else View.GONE

            // The button shows only for a contract that can trade but does not yet have trading
            // enabled, and only when SSO is available.
            m_enableButton.visibility = if (record.canTrade() && !TradingPermissions.isTradingEnabled(record) &&
                ControlFlags.isSsoAvailable())
                View.VISIBLE
            else
                View.GONE
        }

        companion object {
            /**
             * Does nothing unless both the record and the activity are present.
             */
            fun onEnableTradingClick(record: Record?, activity: FragmentActivity?) {
                if (record != null && activity != null) {
                    TradingPermissions.enableTrading(record, activity)
                }
            }
        }
    }

    /**
     * Shows the subscription's clarification text only when the quote info has a clarification key
     * and the text is non-null; otherwise the row is gone.
     */
    class ContractClarificationItem(rootView: View, val dialog: QuoteInfoPermissionBottomSheetDialog) :
        RowItem(rootView.findViewById(R.id.contract_clarification)) {

        /**
         * View.findViewById matches the view's own id first, so this resolves to the row view
         * itself.
         */
        private val clarificationText: TextView = m_view.findViewById(R.id.contract_clarification)

        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            // Only whether this value is null matters here. The text is set only when the row will
            // be shown, so stale text stays hidden.
            val isBond = quoteInfo.clarificationKey()
            val text = dialog.contractClarificationText()
            if (isBond != null && text != null) {
                clarificationText.text = text
            }
            BaseUIUtil.setVisibleOrGone(m_view, isBond != null && text != null)
        }
    }

    /**
     * Fixed title, colour, description and icon are set once in init. The row starts hidden until
     * bind decides, and a click opens SSO with the params saved by the last bind.
     */
    class UpgradeMarketDataItem(rootView: View, private val m_errorLogger : LogSink)
        : IconRowItem(rootView.findViewById(R.id.quote_info_upgrade_market_data)) {

        private var m_ssoParam: String? = null

        init {
            m_view.visibility = View.GONE
            m_view.setOnClickListener {
                onUpgradeClick(m_ssoParam, m_errorLogger, it)
            }

            titleView.setText(R.string.UPGRADE_MARKET_DATA)
            titleView.setTextColor(BaseUIUtil.getColorFromTheme(titleView.context, R.attr.colorAccent))
            descriptionView.setText(R.string.SEE_RECOMMENDED_BUNDLES)
            iconImageView.setImageResource(R.drawable.dotted_square)
        }

        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            val descriptionKey = quoteInfo.marketDataKey()

            // Hidden when there is no market-data key or SSO is unavailable. The early return
            // keeps m_ssoParam from an earlier bind.
            val isButtonGone = descriptionKey == null ||
                    !ControlFlags.isSsoAvailable()

            if (isButtonGone) {
                m_view.visibility = View.GONE
                return
            }

            m_ssoParam = record.ssoParams()
            val descriptor = ConditionCellItem.manager().find(descriptionKey)
            // Visible only when the descriptor is available and StringUtils.isNull does not flag
            // the SSO params; !! requires the manager to know the key.
            m_view.visibility = if (descriptor!!.isAvailable && !StringUtils.isNull(m_ssoParam)) View.VISIBLE else View.GONE
        }

        companion object {
            /**
             * Copies the SSO params into a map and wraps them in an AuthHeader for the market-data
             * action and page, then opens SSO from the clicked view's context. Without params the
             * click is only logged.
             */
            fun onUpgradeClick(ssoParam: String?, logger: LogSink, view: View) {
                if (ssoParam != null) {
                    val additionalAuthParams = HashMap<String, String>()
                    AuthHeader.addSsoParams(additionalAuthParams, ssoParam)
                    val q1Params = AuthHeader(
                        AuthHeader.ACTIONS.marketDataAction(),
                        AuthHeader.ACTIONS.marketDataPage(),
                        true,
                        additionalAuthParams
                    )
                    AccountNavigator.openSso(view.context, q1Params)
                } else {
                    logger.err("rootView click listener. Can't process click. SSO params missed")
                }
            }
        }
    }

    /**
     * isGood is always true and the badge follows isAllowed. With a key the row does not set its
     * own visibility and relies on updateFromRecord having just made it visible; without one it
     * hides itself.
     */
    class MarketDataItem(rootView: View) : IconRowItem(rootView.findViewById(R.id.quote_info_market_data)) {
        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            val descKey = quoteInfo.marketDataKey()
            if (descKey != null) {
                val descriptor = ConditionCellItem.manager().find(descKey)
                // !! requires the manager to find a descriptor for every market-data key.
                val allowed = descriptor!!.isAllowed
                val drawable = descriptor.getIcon(m_view.context)
                applyIcon(true, overlay = allowed, descriptor, drawable = drawable)

                titleView.text = descriptor.title
                descriptionView.text = descriptor.prefix

                bindInfoIcon(descriptor)
            } else {
                m_view.visibility = View.GONE
            }
        }
    }

    /**
     * Shown only for a non-empty margin key. The description is made invisible rather than gone
     * when there are no requirement details, so the row keeps its height.
     */
    class MarginInfoItem(rootView: View) : IconRowItem(rootView.findViewById(R.id.quote_info_margin_info)) {
        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            val marginRequireKey = quoteInfo.marginKey()
            m_view.visibility = if (StringUtils.isNotEmpty(marginRequireKey))
                View.VISIBLE
            else
                View.GONE

            if (StringUtils.isNotEmpty(marginRequireKey)) {
                val marginDescriptor = ConditionCellItem.manager().find(marginRequireKey)!!
                setIconFromDescriptor(marginDescriptor)
                titleView.text = marginDescriptor.title

                val marginRequireDetails = record.marginRequirements()
                BaseUIUtil.setVisibleOrInvisible(descriptionView, marginRequireDetails != null)
                if (marginRequireDetails != null) {
                    // The details are appended straight after the descriptor's prefix, with no
                    // separator added.
                    descriptionView.text = marginDescriptor.prefix + marginRequireDetails
                }
            }
        }
    }

    /**
     * A missing shortability level is shown as "0" after the descriptor's prefix; without a key
     * the row is gone.
     */
    class ShortabilityItem(rootView: View) : IconRowItem(rootView.findViewById(R.id.quote_info_shortability)) {
        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            val descKey = quoteInfo.shortabilityKey()
            if (descKey != null) {
                val descriptor = ConditionCellItem.manager().find(descKey)!!
                setIconFromDescriptor(descriptor)
                titleView.text = descriptor.title

                val shortabilityLevelOfProfile = record.shortabilityLevel() ?: "0"
                descriptionView.text = descriptor.prefix + shortabilityLevelOfProfile
            }
            BaseUIUtil.setVisibleOrGone(m_view, descKey != null)
        }
    }

    /**
     * Visibility comes from isTradingRestricted on the record, not from the quote info; the fixed
     * title and icon are set once in init.
     */
    class TradingIneligibilityItem(rootView: View) : IconRowItem(rootView.findViewById(R.id.quote_info_trading_ineligibility_reasons)) {

        init {
            titleView.setText(R.string.TRADING_RESTRICTED)
            iconImageView.setImageResource(R.drawable.ic_not_tradable)
        }

        override fun bind(record: Record, quoteInfo: QuoteInfoAndPermission) {
            val isVis: Boolean = TradingPermissions.isTradingRestricted(record)
            m_view.visibility = if (isVis) View.VISIBLE else View.GONE
            if (isVis) {
                descriptionView.text = TradingPermissions.ineligibilityReasonsText(record.tradingIneligibilityReasons())
            }
        }
    }

    /**
     * Expects each row layout to hold the image, title, description and information-icon ids; a
     * missing one makes the non-null properties fail at construction.
     */
    abstract class IconRowItem(rootView: View) : RowItem(rootView) {
        val iconImageView: ImageView = rootView.findViewById(R.id.quote_info_image)
        val titleView: TextView = rootView.findViewById(R.id.quote_info_title)
        val descriptionView: TextView = rootView.findViewById(R.id.quote_info_description)
        private val infoIcon: View = rootView.findViewById(R.id.information_icon)

        fun setIconFromDescriptor(descriptor: ConditionCellItem.Descriptor) {
            iconImageView.setImageDrawable(descriptor.getIcon(m_view.context))
        }

        // Draws the icon centred; with a descriptor and overlay set, adds a status badge in the top-end corner
        fun applyIcon(isGood: Boolean, overlay: Boolean, descriptor: ConditionCellItem.Descriptor?,
                      drawable: Drawable) {
            // The badge needs both a descriptor and overlay set, and isGood picks which badge icon
            // the manager gives. The base drawable is copied through constantState and mutated, so
            // the layer changes below do not touch other users of the same drawable state.
            val applyOverlay = descriptor != null && overlay
            val layerDrawable: LayerDrawable

            if (applyOverlay) {
                layerDrawable = LayerDrawable(arrayOf(
                    drawable.constantState!!.newDrawable().mutate(),
                    CategoryIcons.loadIcon(
                        iconImageView.context,
                        ConditionCellItem.manager().iconFor(isGood)
                    )
                ))
            } else {
                layerDrawable = LayerDrawable(arrayOf(
                    drawable.constantState!!.newDrawable().mutate()))
            }

            // The base layer is a nav_xl square, inset by component_gap on each side and centred.
            // The badge is nav_m at top-end, and CENTER scale type shows the result unscaled.
            layerDrawable.setLayerSize(0, ResourceStrings.dimensionPixelSize(R.dimen.nav_xl), ResourceStrings.dimensionPixelSize(R.dimen.nav_xl))
            layerDrawable.setLayerInset(0, ResourceStrings.dimensionPixelSize(R.dimen.component_gap),
                ResourceStrings.dimensionPixelSize(R.dimen.component_gap), ResourceStrings.dimensionPixelSize(R.dimen.component_gap),
                ResourceStrings.dimensionPixelSize(R.dimen.component_gap))
            layerDrawable.setLayerGravity(0, Gravity.CENTER)

            if (applyOverlay) {
                layerDrawable.setLayerSize(1, ResourceStrings.dimensionPixelSize(R.dimen.nav_m), ResourceStrings.dimensionPixelSize(R.dimen.nav_m))
                layerDrawable.setLayerGravity(1, Gravity.END or Gravity.TOP)
            }
            iconImageView.setImageDrawable(layerDrawable)
            iconImageView.scaleType = ImageView.ScaleType.CENTER
        }

        /**
         * The info icon is shown only when the descriptor has a link, and a tracked click opens
         * that link.
         */
        fun bindInfoIcon(desc: ConditionCellItem.Descriptor) {
            if (desc.link != null) {
                infoIcon.visibility = View.VISIBLE
                TrackingUtil.setClickListener(infoIcon, TrackingUtil.DEFAULT_TRACKING) { onInfoIconClick(desc, it) }
            } else {
                infoIcon.visibility = View.GONE
            }
        }

        companion object {
            /**
             * Opens the descriptor's link through TrackingUtil, passing 0 as its second argument.
             */
            fun onInfoIconClick(desc: ConditionCellItem.Descriptor, view: View) {
                TrackingUtil.openUrl(desc.link, 0)
            }
        }
    }
}
