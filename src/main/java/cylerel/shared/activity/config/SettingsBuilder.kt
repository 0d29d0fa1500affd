/*
 * Builds, once in its constructor, the list of setting items shown on each settings screen,
 * choosing which items appear from session state, control flags, access rights and persistent
 * config. Each screen's items go into a map, and category items hold their own child lists. After
 * every screen is built, each item is stamped with its screen and its category's title, and a
 * search index is made from top-level entries, plain items and extra tagged entries. Later,
 * inflateScreen turns one screen's items into androidx Preference objects through the companion
 * inflate and bindPreference. The conditions are read only while the constructor runs.
 */
package cylerel.shared.activity.config

import android.content.Context
import android.graphics.drawable.LayerDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import app.broker.AppServices
import control.Control
import control.ControlFlags
import cylerel.shared.app.BaseClient
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.uar.UserAccessRight
import resources.ColorIds
import resources.DimenResIds
import resources.LayoutIds
import res.StringIds
import strings.ResourceStrings.getDimen
import strings.ResourceStrings.getString
import app.uar.UarDataManager
import util.StringUtils.isNotEmpty
import util.StringUtils.notNull

/**
 * Builds the settings of each settings screen and the search index over all of them.
 */
class SettingsBuilder {

    /**
     * Items per screen. A screen left out of this map gets no preferences from inflateScreen.
     * HashMap iteration order is not insertion order, and the forEach loops below depend on that
     * order.
     */
    private val settingsByScreen = HashMap<SettingScreen, List<SettingItem>>()
    /**
     * One entry per screen that was built, in build order. ACCOUNT and NOTIFICATION may be
     * missing. These entries go into the index ahead of the sorted entries and are not sorted
     * themselves.
     */
    val topLevelSettings = ArrayList<TopLevelSetting>()

    /**
     * Assigned only at the end of init, after every screen's items have their screen and parent
     * title set.
     */
    private val searchIndex: SearchIndex

    init {
        // Collects the extra SearchableSetting entries while screens are built. The plain items
        // are added later, and the whole list is then sorted by title.
        val searchIndexEntries = ArrayList<SearchIndex.SearchItem>()

        // The ACCOUNT screen exists only for a logged-in, non-read-only, unrestricted,
        // non-paper-trading session. If any check fails, there is no top-level entry and no map
        // entry for it.
        if ((AppServices.getSessionFacade().isLoggedIn && !AppServices.getSessionFacade().isReadOnly) && !ControlFlags.isRestrictedAccount() && !PersistentConfig.instance.isPaperTrading) {
            val screen = SettingScreen.ACCOUNT
            topLevelSettings.add(TopLevelSetting(screen))
            val prefs = ArrayList<SettingItem>()
            // With four arguments and a String third argument, the (key, title, summary, type)
            // constructor is chosen, so the second string is the summary.
            prefs.add(SettingItem("Profile", getString(StringIds.Cj), getString(StringIds.Dj), SettingType.SIMPLE))
            prefs.add(SettingItem("Password", getString(StringIds.Ci), getString(StringIds.Di), SettingType.SIMPLE))
            val uar = UarDataManager
            if (uar.isPermitted(UserAccessRight.DATA_PERM)) {
                prefs.add(SettingItem("MarketData", getString(StringIds.bg), getString(StringIds.cg), SettingType.SIMPLE))
            }
            if (uar.isPermitted(UserAccessRight.TRADE_PERM)) {
                prefs.add(SettingItem("TradingPermissions", getString(StringIds.Eg), getString(StringIds.Ao), SettingType.SIMPLE))
            }
            if (uar.hasAccountManagementRights) {
                prefs.add(SettingItem("ALL_ACCOUNT_SETTINGS", getString(StringIds.V), SettingType.SIMPLE))
            }
            if (!Control.isDemoMode()) {
                // A CLOSE_ACCOUNT type inflates as CloseAccountPreference.
                prefs.add(SettingItem("CLOSE_ACCOUNT", getString(StringIds.Y3), SettingType.CLOSE_ACCOUNT))
            }
            settingsByScreen[screen] = prefs
        }

        // Each run block keeps its screen and list variables local, so every screen can reuse the
        // same names.
        run {
            val screen = SettingScreen.TRADING
            topLevelSettings.add(TopLevelSetting(screen))
            val prefs = ArrayList<SettingItem>()

            // Trading Settings
            if (Control.getInstance().pinRequired().isTradingSettingsEnabled) {
                // This resolves to the six-argument constructor, so the ColorIds value lands in
                // iconRes and layoutRes stays null. bindPreference then draws it as an icon sized
                // to the text height.
                prefs.add(SettingItem("TRADING_SETTINGS", getString(StringIds.Bo), getString(StringIds.Co), ColorIds.t2, null, SettingType.TINTED))
            }
            if (Control.getInstance().pinRequired().isDeliveryIntentEnabled && !AppServices.getSessionFacade().isConnected()) {
                prefs.add(SettingItem("DELIVERY_INTENT", getString(StringIds.q5), getString(StringIds.r5), ColorIds.s3, null, SettingType.TINTED))
            }
            prefs.add(SettingItem("FUTURE_ROLL", getString(StringIds.t8), SettingType.SWITCH))
            if (Control.getInstance().pinRequired().isFxPrecisionEnabled && !ControlFlags.isRestrictedAccount()) {
                // FX precision
                prefs.add(SettingItem("SHOW_FX_PRECISION", getString(StringIds.Ep), getString(StringIds.Dp), SettingType.SWITCH))
                // The precise-orders switch is considered only inside the FX precision branch. It
                // therefore never appears without SHOW_FX_PRECISION.
                if (Control.getInstance().pinRequired().isFxPreciseOrdersEnabled && !AppServices.getSessionFacade().isReadOnly) {
                    prefs.add(SettingItem("ALLOW_FX_PRECISE_ORDERS", getString(StringIds.to), getString(StringIds.so), SettingType.SWITCH))
                }
            }
            if (AppServices.getSessionFacade().isPaperTrading) {
                // This item reuses the CLOSE_ACCOUNT type, so it also inflates as
                // CloseAccountPreference.
                prefs.add(SettingItem("PAPER_TRADING_RESET", getString(StringIds.Gk), SettingType.CLOSE_ACCOUNT))
            }

            settingsByScreen[screen] = prefs
        }

        run {
            val screen = SettingScreen.DISPLAY
            topLevelSettings.add(TopLevelSetting(screen))
            val screenPrefs = ArrayList<SettingItem>()

            // A category item has an empty key, a title, and layoutRes LayoutIds.B2 through the
            // six-argument constructor. Its visible children come from childPrefs, not from its
            // own fields.
            val price = SettingItem("", getString(StringIds.K8), null, null, LayoutIds.B2, SettingType.CATEGORY)
            val applicationGroup = SettingItem("", getString(StringIds.C), null, null, LayoutIds.B2, SettingType.CATEGORY)

            val priceSettings = ArrayList<SettingItem>()
            val appSettings = ArrayList<SettingItem>()

            priceSettings.add(SettingItem("CUSTOMIZE_NAVIGATION_BAR", getString(StringIds.R4), SettingType.SIMPLE))
            priceSettings.add(SettingItem("SHOW_COMPANY_NAME", getString(StringIds.l4), getString(StringIds.m4), SettingType.SWITCH))
            if (Control.getInstance().pinRequired().isPostOrderStatusEnabled) {
                priceSettings.add(SettingItem("POST_ORDER_STATUS_SCREEN", getString(StringIds.hj), SettingType.SWITCH))
            }
            if (ControlFlags.isTradingViewChartEnabled()) {
                appSettings.add(SettingItem("TRADING_VIEW_CHART", getString(StringIds.D), SettingType.SWITCH))
            }
            if (PersistentConfig.instance.isShowLegacyOptionChains || PersistentConfig.instance.isSwitchToLegacyOptionsChainEnabled) {
                appSettings.add(SettingItem("SHOW_LEGACY_OPTION_CHAINS", getString(StringIds.we), SettingType.SWITCH))
            }
            if (ControlFlags.isLegacyMenuEnabled()) {
                appSettings.add(SettingItem("SHOW_LEGACY_MENU", getString(StringIds.ve), SettingType.SWITCH))
            }

            // The child lists are attached after construction. When no flags pass, the application
            // category keeps an empty list and is still added as a category with no children.
            price.childPrefs = priceSettings
            applicationGroup.childPrefs = appSettings

            screenPrefs.add(price)
            screenPrefs.add(applicationGroup)

            settingsByScreen[screen] = screenPrefs

            // A search-only entry. Its title and hidden tags match queries, and it opens the
            // DISPLAY screen without being a preference itself.
            searchIndexEntries.add(SearchableSetting(getString(StringIds.A0), listOf(getString(StringIds.ye), getString(StringIds.Y4), getString(StringIds.pn)), screen))
        }


        // The NOTIFICATION screen, with its top-level entry, is built only when the session is not
        // connected.
        if (!AppServices.getSessionFacade().isConnected()) {
            val screen = SettingScreen.NOTIFICATION
            topLevelSettings.add(TopLevelSetting(screen))
            val screenPrefs = ArrayList<SettingItem>()
            if (AppServices.getSessionFacade().isLoggedIn()) {
                screenPrefs.add(SettingItem("MTA", getString(StringIds.yo), getString(StringIds.xo), ColorIds.u2, null, SettingType.TINTED))
            }

            val notifications = SettingItem("", getString(StringIds.K8), null, null, LayoutIds.B2, SettingType.CATEGORY)
            val notificationsPrefs = ArrayList<SettingItem>()
            if (!AppServices.getSessionFacade().isConnected()) {
                // This is the seven-argument constructor: summary and icon are null, layoutRes is
                // LayoutIds.q2 and dialogLayoutRes is LayoutIds.p2. The dialog layout is applied
                // only if the created preference is a DialogPreference.
                notificationsPrefs.add(SettingItem("EMAIL", getString(StringIds.Zl), null, null, LayoutIds.q2, LayoutIds.p2, SettingType.EDITTEXT))
            }
            notificationsPrefs.add(SettingItem("BEEP_FORTRADE", getString(StringIds.P1), SettingType.SWITCH))
            notificationsPrefs.add(SettingItem("RESET_SUPPRESSED_MESSAGES", getString(StringIds.Jk), getString(StringIds.Kk), SettingType.SIMPLE))

            notifications.childPrefs = notificationsPrefs

            screenPrefs.add(notifications)

            settingsByScreen[screen] = screenPrefs
        }

        run {
            val screen = SettingScreen.SECURITY
            topLevelSettings.add(TopLevelSetting(screen))
            val screenPrefs = ArrayList<SettingItem>()
            // Reconnect Security
            if (BaseClient.isReadOnlyDemo() && !Control.getInstance().pinRequired().isAutoReconnectDisabled && !ControlFlags.isWebLoginDisabled()) {
                screenPrefs.add(SettingItem("RECONNECT_SECURITY", getString(StringIds.hp), SettingType.SIMPLE))
            }
            // "Save Username"
            if (!ControlFlags.isWebLoginDisabled() && ((AppServices.getSessionFacade().isLoggedIn && !AppServices.getSessionFacade().isReadOnly) || AppServices.getSessionFacade().isConnected())) {
                screenPrefs.add(SettingItem("SAVE_USERNAME", getString(StringIds.yk), SettingType.SWITCH))
            }
            // Auto-Reconnect
            if (BaseClient.isReadOnlyDemo() && !Control.getInstance().pinRequired().isAutoReconnectDisabled) {
                screenPrefs.add(SettingItem("AUTO_RECONNECT", getString(StringIds.i1), null, null, LayoutIds.k, SettingType.SWITCH))
            }

            // "Use Express Login"
            if (!AppServices.getSessionFacade().isTokenLoginEnabled()) {
                screenPrefs.add(SettingItem("EXPRESS_LOGIN", getString(StringIds.b7), SettingType.SWITCH))
            }
            // Privacy mode
            if (ControlFlags.DB_PRIVACY_MODE_FLAG.isEnabled(true)) {
                screenPrefs.add(SettingItem("PRIVACY_MODE", getString(StringIds.vj), null, null, LayoutIds.r2, SettingType.SWITCH))
            }
            // SSL
            if ((AppServices.getSessionFacade().isLoggedIn && !AppServices.getSessionFacade().isReadOnly)) {
                // The SSL type inflates as SSLSwitchPreference, with the layout LayoutIds.N2.
                screenPrefs.add(SettingItem("USE_SSL_STR", getString(StringIds.Dm), null, null, LayoutIds.N2, SettingType.SSL))
            }

            settingsByScreen[screen] = screenPrefs

            // Literal tags sit beside resource strings. All of them are matched as search terms,
            // and the entry opens SECURITY.
            searchIndexEntries.add(SearchableSetting(getString(StringIds.Wo), listOf("2Factor", "IBKey", getString(StringIds.u6), getString(StringIds.i3), getString(StringIds.a1), getString(StringIds.Lk), getString(StringIds.Re)), screen))
        }

        run {
            val screen = SettingScreen.LOCALIZATION
            topLevelSettings.add(TopLevelSetting(screen))

            val results = ArrayList<SettingItem>()
            val localization = SettingItem("", getString(StringIds.K8), null, null, LayoutIds.B2, SettingType.CATEGORY)

            val localPrefs = ArrayList<SettingItem>()
            if (PersistentConfig.instance.isLanguageEnabled()) {
                // With five arguments this resolves to (key, title, dialogTitle, dialogLayoutRes,
                // type), so the second string becomes the dialog title, not a summary. It is
                // therefore not among the item's search terms.
                localPrefs.add(SettingItem("LANGUAGE", getString(StringIds.B0), getString(StringIds.ae), null, SettingType.LIST))
                localPrefs.add(SettingItem("NEWS_LANGUAGE_SETTINGS", getString(StringIds.Lg), SettingType.SIMPLE))
            }

            if (Control.getInstance().pinRequired().isPositionValueBaseCurrencyEnabled) {
                localPrefs.add(SettingItem("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", getString(StringIds.N5), getString(StringIds.mm), SettingType.SWITCH))
            }

            localization.childPrefs = localPrefs

            results.add(localization)
            settingsByScreen[screen] = results

            searchIndexEntries.add(SearchableSetting(getString(StringIds.d4), listOf(getString(StringIds.sc), getString(StringIds.s3), getString(StringIds.y8), getString(StringIds.jf)), screen))
        }

        run {
            val screen = SettingScreen.ADVANCED
            topLevelSettings.add(TopLevelSetting(screen))

            // ADVANCED holds a single switch in an immutable list, with no category.
            settingsByScreen[screen] = listOf(SettingItem("EXTENDED_LOG", getString(StringIds.Jb), SettingType.SWITCH))

            searchIndexEntries.add(SearchableSetting(getString(StringIds.Y8), listOf(getString(StringIds.U6), getString(StringIds.km)), screen))
            // An entry with no hidden tags can be found only by its title.
            searchIndexEntries.add(SearchableSetting(getString(StringIds.V3), emptyList(), screen))
            searchIndexEntries.add(SearchableSetting(getString(StringIds.Ek), emptyList(), screen))
        }


        // This has to run before the index is built. SettingItem.description reads screen and
        // parentTitle, and without them it falls back to the summary.
        settingsByScreen.forEach { (screen, settings) ->
            assignScreens(screen, settings)
        }

        // Final index order: top-level entries first in build order, then every other entry sorted
        // by title.
        val allSettings = ArrayList<SearchIndex.SearchItem>()
        allSettings.addAll(topLevelSettings)

        // Each top-level item except a category is indexed, along with the direct children of any
        // item. Grandchildren are not added. For example, the EMAIL child of the notifications
        // category is indexed, but the category itself is not.
        settingsByScreen.forEach { (_, settings) ->
            settings.forEach { setting ->
                if (setting.type != SettingType.CATEGORY) {
                    searchIndexEntries.add(setting)
                }
                setting.childPrefs?.let { searchIndexEntries.addAll(it) }
            }
        }

        if (searchIndexEntries.size > 1) {
            // The sort is stable, so entries with equal titles keep the order they were collected
            // in, and that order depends on HashMap iteration.
            searchIndexEntries.sortWith(TitleComparator())
        }

        allSettings.addAll(searchIndexEntries)
        searchIndex = SearchIndex(allSettings)
    }

    fun search(pattern: String): List<SearchIndex.SearchItem> =
        searchIndex.search(pattern)

    /**
     * Overwrites parentTitle on the given items only, not on their children.
     */
    fun propagateParentTitle(parentTitle: String, items: List<SettingItem>) {
        items.forEach { item ->
            item.parentTitle = parentTitle
        }
    }

    /**
     * Walks the tree recursively, so items at every depth get the screen. Each child list gets the
     * title of its immediate parent. For example, EMAIL gets screen NOTIFICATION and the
     * notifications category's title, so its description reads "caption > title".
     */
    fun assignScreens(screen: SettingScreen, items: List<SettingItem>) {
        items.forEach { item ->
            item.screen = screen
            item.childPrefs?.let {
                assignScreens(screen, it)
                propagateParentTitle(item.title, it)
            }
        }
    }

    /**
     * Does nothing for a screen that was not built, such as ACCOUNT when its conditions failed.
     */
    fun inflateScreen(styledContext: Context, preferenceScreen: PreferenceScreen, screen: SettingScreen) {
        settingsByScreen[screen]?.let {
            inflate(styledContext, preferenceScreen, it)
        }
    }

    /**
     * Orders search items by their title.
     */
    class TitleComparator : Comparator<SearchIndex.SearchItem> {
        /**
         * compareValues on the two titles uses String natural order, which is case-sensitive, so
         * uppercase letters sort before lowercase.
         */
        override fun compare(o1: SearchIndex.SearchItem, o2: SearchIndex.SearchItem) =
            compareValues(o1.title(), o2.title())
    }

    companion object {

        /**
         * Creates one preference per item by type. The when covers every SettingType, so adding a
         * type needs a new branch here. Each preference is bound and attached to its group before
         * its children are inflated into it, so children join a group that is already in the
         * hierarchy.
         */
        fun inflate(styledContext: Context, preferenceGroup: PreferenceGroup, prefs: List<SettingItem>) {
            prefs.forEach { setting ->
                val preference = when (setting.type) {
                    SettingType.CATEGORY -> PreferenceCategory(styledContext)
                    SettingType.SIMPLE -> TwsPreference(styledContext)
                    SettingType.SWITCH -> TwsSwitchPreference(styledContext)
                    SettingType.LIST -> TwsListPreference(styledContext)
                    SettingType.EDITTEXT -> TwsEditTextPreference(styledContext)
                    SettingType.TINTED -> TintedPreference(styledContext)
                    SettingType.CLOSE_ACCOUNT -> CloseAccountPreference(styledContext)
                    SettingType.SSL -> SSLSwitchPreference(styledContext)
                }
                bindPreference(styledContext, setting, preference)


                preferenceGroup.addPreference(preference)

                // Children are inflated only when the created preference is itself a
                // PreferenceGroup, as PreferenceCategory is. childPrefs on any other type are
                // ignored.
                if (preference is PreferenceGroup) {
                    setting.childPrefs?.let {
                        SettingsBuilder.inflate(styledContext, preference, it)
                    }
                }
            }
        }

        /**
         * Copies the item's fields onto the preference. Key, title and summary are always set, so
         * a null summary is passed as is. Layout, icon and dialog values are applied only when
         * present.
         */
        fun bindPreference(context: Context, source: SettingItem, pref: Preference) {
            pref.apply {
                setKey(source.key)
                setTitle(source.title)
                setSummary(source.summary)
                if (source.layoutRes != null) setLayoutResource(source.layoutRes)
                if (source.iconRes != null) {
                    // The icon is wrapped in a one-layer LayerDrawable whose layer is a square.
                    // Its side is the dimension read from DimenResIds.Y0, so icons match the text
                    // height whatever the drawable's own size.
                    val textHeight = getDimen(DimenResIds.Y0)

                    val drawable = LayerDrawable(arrayOf(
                        AppCompatResources.getDrawable(context, source.iconRes)
                    ))
                    drawable.setLayerHeight(0, textHeight)
                    drawable.setLayerWidth(0, textHeight)
                    icon = drawable
                }
                // Dialog layout and title are applied only to DialogPreference instances. On other
                // preference types they are dropped without error.
                source.dialogLayoutRes?.let {
                    if (pref is DialogPreference) {
                        pref.dialogLayoutResource = it
                    }
                }
                source.dialogTitle?.let {
                    if (pref is DialogPreference) {
                        pref.dialogTitle = it
                    }
                }
            }
        }
    }

    /**
     * Each value maps to exactly one preference class in inflate.
     */
    enum class SettingType {
        CATEGORY,
        SIMPLE,
        SWITCH,
        LIST,
        EDITTEXT,
        TINTED,
        CLOSE_ACCOUNT,
        SSL
    }

    /**
     * Describes one preference and is also a search entry. equals and hashCode cover the
     * constructor fields, including the child list, but not screen or parentTitle. Because
     * childPrefs is a var inside hashCode, replacing it changes the hash of an item already stored
     * in a hashed collection.
     */
    class SettingItem(
        val key: String,
        val title: String,
        val dialogTitle: String?,
        val summary: String?,
        val iconRes: Int?,
        val layoutRes: Int?,
        val dialogLayoutRes: Int?,
        val type: SettingType,
        var childPrefs: List<SettingItem>?
    ) : SearchIndex.SearchItem {

        /**
         * Set by propagateParentTitle, and null for items that are not inside a category.
         */
        var parentTitle: String? = null

        /**
         * Null until assignScreens runs. While it is null, description uses the summary.
         */
        override var screen: SettingScreen? = null

        constructor(key: String, title: String, type: SettingType): this(key, title, null, null, null, null, null, type, null)
        constructor(key: String, title: String, summary: String?, type: SettingType): this(key, title, null, summary, null, null, null, type, null)
        /**
         * Overloads differ by argument count and type. For example, this five-argument form takes
         * dialogTitle and dialogLayoutRes, not summary and icon.
         */
        constructor(key: String, title: String, dialogTitle: String?, dialogLayoutRes: Int?, type: SettingType): this(key, title, dialogTitle, null, null, null, dialogLayoutRes, type, null)
        constructor(key: String, title: String, iconRes: Int?, type: SettingType): this(key, title, null, null, iconRes, null, null, type, null)
        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType): this(key, title, null, summary, iconRes, layoutRes, null, type, null)
        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, dialogLayoutRes: Int?, type: SettingType): this(key, title, null, summary, iconRes, layoutRes, dialogLayoutRes, type, null)

        /**
         * Categories give no search terms. Other items are matched by title and summary, but not
         * by dialog title.
         */
        override fun searchTerms(): List<String> =
            if (type != SettingType.CATEGORY) listOf(title, notNull(summary)) else emptyList()

        /**
         * Gives the screen caption, plus " > parentTitle" when the parent title is not empty. Only
         * when screen is null does it return the summary.
         */
        override fun description(): String =
            screen?.captionForScreen()?.plus(if (isNotEmpty(parentTitle)) " > $parentTitle" else "") ?: notNull(summary)

        override fun title(): String = title

        override fun toString(): String {
            return "PrefHolder(m_key=$key, m_title=$title, m_dialogTitle=$dialogTitle, m_summary=$summary, m_iconRes=$iconRes, m_layoutRes=$layoutRes, m_dialogLayoutRes=$dialogLayoutRes, m_type=$type, m_childPrefs=$childPrefs)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SettingItem) return false

            if (key != other.key) return false
            if (title != other.title) return false
            if (dialogTitle != other.dialogTitle) return false
            if (summary != other.summary) return false
            if (iconRes != other.iconRes) return false
            if (layoutRes != other.layoutRes) return false
            if (dialogLayoutRes != other.dialogLayoutRes) return false
            if (type != other.type) return false
            if (childPrefs != other.childPrefs) return false

            return true
        }

        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + (dialogTitle?.hashCode() ?: 0)
            result = 31 * result + (summary?.hashCode() ?: 0)
            result = 31 * result + (iconRes?.hashCode() ?: 0)
            result = 31 * result + (layoutRes?.hashCode() ?: 0)
            result = 31 * result + (dialogLayoutRes?.hashCode() ?: 0)
            result = 31 * result + type.hashCode()
            result = 31 * result + (childPrefs?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * A search-only entry: its title plus hidden tags are matched, and its description is the
     * caption of the screen it opens.
     */
    class SearchableSetting(
        private val title: String,
        private val hiddenTags: List<String>,
        private val screenToOpen: SettingScreen
    ) : SearchIndex.SearchItem {

        /**
         * Builds a new list on each call, title first and then the tags.
         */
        override fun searchTerms(): List<String> =
            ArrayList<String>().apply {
                add(title)
                addAll(hiddenTags)
            }

        override fun description(): String =
            screenToOpen.captionForScreen()

        override val screen: SettingScreen?
            get() = screenToOpen

        override fun title(): String = title

        override fun toString(): String {
            return "SearchableSetting(m_title=$title, m_hiddenTags=$hiddenTags, m_screenToOpen=$screenToOpen)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchableSetting) return false

            if (title != other.title) return false
            if (hiddenTags != other.hiddenTags) return false
            if (screenToOpen != other.screenToOpen) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + hiddenTags.hashCode()
            result = 31 * result + screenToOpen.hashCode()
            return result
        }
    }

    /**
     * Stands for a whole screen. Its title is the screen caption, its description is the screen
     * summary, and both are searched. Equality depends only on the screen.
     */
    class TopLevelSetting(val screenToOpen: SettingScreen) : SearchIndex.SearchItem {
        override fun searchTerms(): List<String> = listOf(title(), description())

        override fun description(): String = screenToOpen.summaryForScreen()

        override val screen: SettingScreen?
            get() = screenToOpen

        override fun title(): String = screenToOpen.captionForScreen()

        override fun toString(): String {
            return "TopLevelSetting(m_screenToOpen=$screenToOpen)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TopLevelSetting) return false

            if (screenToOpen != other.screenToOpen) return false

            return true
        }

        override fun hashCode(): Int {
            return screenToOpen.hashCode()
        }
    }
}
