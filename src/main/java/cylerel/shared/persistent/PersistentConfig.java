package cylerel.shared.persistent;

import android.content.Context;

import com.connection.connect.BaseConnectLogic;

import app.broker.AppSessionFacade;
import control.Control;
import control.ControlFlags;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.columnchooser.CategoryIcons;
import cylerel.shared.orders.PortfolioOrdersSortType;
import app.secure.IbKeyConfigListener;
import uportfolio.PortfolioSorting;
import util.ExpandedRowKey;
import util.StringUtils;
import utils.ClientIdentity;
import utils.LogUtils;
import utils.StringCodec;

public class PersistentConfig extends PreferenceStore implements IbKeyConfigListener {
    public static PersistentConfig instance;

    public static PersistentConfig instance() {
        return instance;
    }

    /** The login options the user set (login options screen). */
    public final class LoginOptions {
        /** A read-only login may be offered (ENABLE_READ_ONLY_LOGIN). */
        public boolean isReadOnlyAllowed() {
            return isEnableReadOnlyLogin();
        }
    }

    public LoginOptions loginOptions() {
        return new LoginOptions();
    }

    /** Where the user resets the password (the server's misc url of the login screen's link). */
    public String passwordResetUrl() {
        SharedPersistentStorage shared = SharedPersistentStorage.getInstance();
        return shared != null ? shared.getMiscUrlsRaw() : null;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new PersistentConfig(context);
        }
    }

    public static boolean isSpecialHost(String host) {
        return SharedPersistentStorage.getInstance().containsSpecialHost(host);
    }

    public static String getRedirectHostKey(AppSessionFacade session) {
        return session.isFree() ? "REDIRECT_HOST_FOR_FREE" : session.isDemo() ? "REDIRECT_HOST_FOR_DEMO" : "REDIRECT_HOST_FOR_PAID";
    }

    public boolean isTradeButtonSellBuy() {
        return getBool("TRADE_BUTTON_SELL_BUY");
    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBoolOrDefault("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public boolean isIbPushTestCipher() {
        return getBoolOrDefault("IB_PUSH_TEST_CIPHER", false);
    }

    public void setLastLoginHost(String host) {
        putString("LAST_LOGIN_HOST", host);
    }

    public boolean isPdfDeltaNeutral() {
        return getBoolOrDefault("PDF_DELTA_NEUTRAL", true);
    }

    public String getReuters2NossoCustomUrl() {
        return getStringValue("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public Boolean getSimGcmRegistrationException() {
        return getOptionalBoolean("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setVersion(String versionName) {
        putString("VERSION", versionName);
    }

    public String getCachedSsoParams() {
        return getStringValue("CACHED_SSO_PARAMS");
    }

    public int getDsaAdsShownCounter() {
        return getIntOrDefault("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public void setImpactBuildSimulation(boolean on) {
        putBoolean("IMPACT_BUILD_SIMULATION", on);
    }

    public void setLastLoginIsDemo(boolean demo) {
        putBoolean("LAST_LOGIN_IS_DEMO", demo);
    }

    public boolean isPdfIncludeStockLeg() {
        return getBoolOrDefault("PDF_INCLUDE_STOCK_LEG", false);
    }

    public void setReuters2NossoCustomUrl(String customUrl) {
        putString("REUTERS2_NOSSO_CUSTOM_URL", customUrl);
    }

    public void setSimGcmRegistrationException(Boolean value) {
        setOptionalBoolean("SIM_GCM_REGISTRATION_EXCEPTION", value);
    }

    public void setWatermarkHidden(boolean hidden) {
        putBoolean("WATERMARK_HIDDEN", hidden);
    }

    public void setCachedSsoParams(String sssoParams) {
        putString("CACHED_SSO_PARAMS", sssoParams);
    }

    public void setDsaAdsShownCounter(int count) {
        putInt("DSA_ADS_SHOWN_COUNTER", count);
    }

    public boolean isImpactBuildSimulation() {
        return getBoolOrDefault("IMPACT_BUILD_SIMULATION", false);
    }

    public boolean isLastLoginIsDemo() {
        return getBoolOrDefault("LAST_LOGIN_IS_DEMO", false);
    }

    public void setPdfIntroShown(boolean value) {
        putBoolean("PDF_INTRO_SHOWN", value);
    }

    public void setRtlFeatureIntroSeen(boolean rtlFeatureIntroSeen) {
        putBoolean("RTL_FEATURE_INTRO_SEEN", rtlFeatureIntroSeen);
    }

    public void setSimulateCcpPwdLogin(boolean simulate) {
        putBoolean("SIMULATE_CCP_PWD_LOGIN", simulate);
    }

    public boolean isWatermarkHidden() {
        return getBool("WATERMARK_HIDDEN");
    }

    public void setChartAnnotations(boolean chartAnnotations) {
        putBoolean("CHART_ANNOTATIONS", chartAnnotations);
    }

    public long getDsaAdsShownDate() {
        return getLongValue("DSA_ADS_SHOWN_DATE");
    }

    public String getImpactOptionsColumnMode() {
        return getStringValue("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public long getLastLoginTime() {
        return getLongValue("LAST_LOGIN_TIME");
    }

    public boolean isPdfIntroShown() {
        return getBoolOrDefault("PDF_INTRO_SHOWN", true);
    }

    public boolean isRtlFeatureIntroSeen() {
        return getBoolOrDefault("RTL_FEATURE_INTRO_SEEN", false);
    }

    public boolean isSimulateCcpPwdLogin() {
        return getBoolOrDefault("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public String getWebViewVersion() {
        return getStringOrDefault("WEB_VIEW_VERSION", "Not found");
    }

    public boolean isChartAnnotations() {
        return getBool("CHART_ANNOTATIONS");
    }

    public void setDsaAdsShownDate(long shownDate) {
        putLong("DSA_ADS_SHOWN_DATE", shownDate);
    }

    public void setImpactOptionsColumnMode(String json) {
        putString("IMPACT_OPTIONS_COLUMN_MODE", json);
    }

    public void setLastLoginTime(long lastLoginTime) {
        putLong("LAST_LOGIN_TIME", lastLoginTime);
    }

    public String getPdfMaxLegs() {
        return getStringOrDefault("PDF_MAX_LEGS", "2");
    }

    public void setSaveUsername(boolean on) {
        putBoolean("SAVE_USERNAME", on);
    }

    public String getSimulateSsoBaseUrl() {
        return getStringValue("SIMULATE_SSO_BASE_URL");
    }

    public void setWebViewVersion(String webViewVersion) {
        putString("WEB_VIEW_VERSION", webViewVersion);
    }

    public void setChartIndicators(boolean chartIndicators) {
        putBoolean("CHART_INDICATORS", chartIndicators);
    }

    public String getEmail() {
        return getStringValue("EMAIL");
    }

    public boolean isDefaultToOptionsChain() {
        return getBool("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public long getLastPingTime() {
        return getLongValue("LAST_PING_TIME");
    }

    public PortfolioOrdersSortType getPortfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(getStringOrDefault("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public boolean isSaveUsername() {
        return getBoolOrDefault("SAVE_USERNAME", ControlFlags.isSaveUsernameDefault());
    }

    public void setSimulateSsoBaseUrl(String simulateSsoUrl) {
        putString("SIMULATE_SSO_BASE_URL", simulateSsoUrl);
    }

    public void setRtaoWelcomeScreen(boolean rtaoShown) {
        putBoolean("RTAO_WELCOME_SCREEN", rtaoShown);
    }

    public boolean isChartIndicators() {
        return getBoolOrDefault("CHART_INDICATORS", true);
    }

    public void setEmail(String email) {
        putString("EMAIL", email);
    }

    public void setHideWeeklies(boolean hide) {
        putBoolean("HIDE_WEEKLIES", hide);
    }

    public void setLastPingTime(long time) {
        putLong("LAST_PING_TIME", time);
    }

    public void setPortfolioOrdersSortType(PortfolioOrdersSortType sortType) {
        putString("PORTFOLIO_ORDERS_SORT_TYPE", sortType.codeName());
    }

    public String getScanners() {
        return getStringValue("SCANNERS");
    }

    public void setSimulateVulnerableDevice(boolean simulate) {
        putBoolean("SIMULATE_VULNERABLE_DEVICE", simulate);
    }

    public boolean isRtaoWelcomeScreen() {
        return getBoolOrDefault("RTAO_WELCOME_SCREEN", false);
    }

    public void setChartOrth(boolean chartOrth) {
        putBoolean("CHART_ORTH", chartOrth);
    }

    public String getFarm() {
        return getStringValue("FARM");
    }

    public boolean isHideWeeklies() {
        return getBool("HIDE_WEEKLIES");
    }

    public String getLastUpgradeState() {
        return getStringValue("LAST_UPGRADE_STATE");
    }

    public int getPortfolioScreenMaxHeight() {
        return getIntOrDefault("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void setScanners(String newValue) {
        putString("SCANNERS", newValue);
    }

    public boolean isSimulateVulnerableDevice() {
        return getBoolOrDefault("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public boolean isChartOrth() {
        return getBool("CHART_ORTH");
    }

    public void setFarm(String farm) {
        putString("FARM", farm);
    }

    public long getImpactWelcomeAbFeatureCheckTime() {
        return getLongValue("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME");
    }

    public void setLastUpgradeState(String lastUpgradeState) {
        putString("LAST_UPGRADE_STATE", lastUpgradeState);
    }

    public void setPortfolioScreenMaxHeight(int maxHeight) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", maxHeight);
    }

    public String getServerBuildAndRev() {
        return getStringValue("SERVER_BUILD_AND_REV");
    }

    public String getSimulatedAdid() {
        return getStringValue("SIMULATED_ADID");
    }

    public String getDefaultChartPeriod() {
        return getChartPeriod("2h");
    }

    public void setFirstChartStudyPreselected(boolean shown) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", shown);
    }

    public void setImpactWelcomeAbFeatureCheckTime(long time) {
        putLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", time);
    }

    public void setLegacyMenuFeedbackShown(boolean shown) {
        putBoolean("LEGACY_MENU_FEEDBACK_SHOWN", shown);
    }

    public String getPortfolioSelectedTabName() {
        return getStringValue("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public void setServerBuildAndRev(String value) {
        putString("SERVER_BUILD_AND_REV", value);
    }

    public void setSimulatedAdid(String value) {
        putString("SIMULATED_ADID", value);
    }

    public void setChartPeriod(String chartPeriod) {
        putOrRemove("CHART_PERIOD", chartPeriod);
    }

    public boolean isFirstChartStudyPreselected() {
        return getBool("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void setIncreasedContrast(boolean increasedContrast) {
        putBoolean("INCREASED_CONTRAST", increasedContrast);
        CategoryIcons.INSTANCE.reset();
    }

    public boolean isLegacyMenuFeedbackShown() {
        return getBoolOrDefault("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public void setPortfolioSelectedTabName(String name) {
        putString("PORTFOLIO_SELECTED_TAB_NAME", name);
    }

    public String getBaseUrl(String type) {
        return getStringValue("BASE_URL_" + type);
    }

    public String getSimulatedGooglePushProtocol() {
        return getStringValue("SIMULATED_GOOGLE_PUSH_PROTOCOL");
    }

    public String getChartPeriodChanger() {
        return getStringValue("CHART_PERIOD_CHANGER");
    }

    public boolean isForceShowSsl() {
        return ClientIdentity.getInstance().isEmulator() && getBoolOrDefault("FORCE_SHOW_SSL", false);
    }

    public boolean isIncreasedContrast() {
        return getBoolOrDefault("INCREASED_CONTRAST", false);
    }

    public void setLegacyOptionChainsFirstTime(Boolean shown) {
        putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", shown);
    }

    public PortfolioSorting getPortfolioSorting() {
        return PortfolioSorting.fromCodeName(getStringValue("PORFOLIO_SORTING"));
    }

    public void setBaseUrl(String type, String value) {
        putString("BASE_URL_" + type, value);
    }

    public void setSimulatedGooglePushProtocol(String simulation) {
        putString("SIMULATED_GOOGLE_PUSH_PROTOCOL", simulation);
    }

    public void setChartPeriodChanger(String displayValue) {
        putOrRemove("CHART_PERIOD_CHANGER", displayValue);
    }

    public void setFutureRoll(boolean on) {
        putBoolean("FUTURE_ROLL", on);
    }

    public boolean isLegacyOptionChainsFirstTime() {
        return getBoolOrDefault("LEGACY_OPTION_CHAINS_FIRST_TIME", true);
    }

    public void setPortfolioSorting(PortfolioSorting portfolioSorting, boolean isAscending, boolean isAbs) {
        putString("PORFOLIO_SORTING", portfolioSorting.codeName());
        putBoolean("PORFOLIO_SORTING_ASCENDING", isAscending);
        putBoolean("PORTFOLIO_SORTING_ABS", isAbs);
    }

    public void setServiceAgreementAccepted(boolean accepted) {
        putBoolean("SERVICE_AGREEMENT_ACCEPTED", accepted);
    }

    public void setStoreDemoPwd(boolean on) {
        putBoolean("STORE_DEMO_PWD", on);
    }

    public String getAbFeatures() {
        return getStringValue("AB_FEATURES");
    }

    /** A web-app address to use instead of the server's (debug builds only honour it). */
    public String customWebAppUrl() {
        return getStringValue("CUSTOM_WEB_APP_URL");
    }

    public void setChartStudies(boolean chartStudies) {
        putBoolean("CHART_STUDIES", chartStudies);
    }

    public boolean isFutureRoll() {
        return getBoolOrDefault("FUTURE_ROLL", true);
    }

    public final void dismissNavMenuBannerIfNewUser(boolean isNew) {
        if (isNew) {
            setNavMenuDeprecationBannerDismissed(true);
        }
    }

    public boolean isLiteProIconAllowed() {
        return getBoolOrDefault("LITE_PRO_ICON_ALLOWED", false);
    }

    public boolean isPortfolioSortingAbs() {
        return getBoolOrDefault("PORTFOLIO_SORTING_ABS", false);
    }

    public boolean isServiceAgreementAccepted() {
        return getBool("SERVICE_AGREEMENT_ACCEPTED");
    }

    public boolean isStoreDemoPwd() {
        return getBoolOrDefault("STORE_DEMO_PWD", false);
    }

    public void setAbFeatures(String abFeatures) {
        putString("AB_FEATURES", abFeatures);
    }

    public boolean isChartStudies() {
        return getBool("CHART_STUDIES");
    }

    public void setFxPortfolio(boolean on) {
        putBoolean("FX_PORTFOLIO", on);
    }

    // Stores the current (default) value for settings that were never saved.
    public void applyMissingDefaults() {
        if (!has("POST_ORDER_STATUS_SCREEN")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setPostOrderStatusScreen(config.isPostOrderStatusScreen());
        }
        if (!has("BASIC_DISPLAY_MODE")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setBasicDisplayMode(config.isBasicDisplayMode());
        }
        if (!has("TRADING_VIEW_CHART")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setTradingViewChart(config.isTradingViewChart());
        }
        if (!has("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setShowPositionValueInBaseCurrency(config.isShowPositionValueInBaseCurrency());
        }
        if (!has("BEEP_FORTRADE")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setBeepFortrade(config.isBeepFortrade());
        }
        if (!has("SAVE_USERNAME")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setSaveUsername(config.isSaveUsername());
        }
        if (!has("AUTO_RECONNECT")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setAutoReconnect(config.isAutoReconnect());
        }
        if (!has("FUTURE_ROLL")) {
            PersistentConfig config = PersistentConfig.instance;
            config.setFutureRoll(config.isFutureRoll());
        }
        if (isShowLegacyOptionChains()) {
            setSwitchToLegacyOptionsChainEnabled(Boolean.TRUE);
        }
    }

    public boolean isLiteUser() {
        return getBoolOrDefault("LITE_USER", false);
    }

    public boolean isPortfolioSortingAscending() {
        return getBoolOrDefault("PORFOLIO_SORTING_ASCENDING", false);
    }

    public void setAnalyticsEventsReported(String eventType, boolean reported) {
        putBoolean("ANALYTICS_EVENTS_REPORTED_" + eventType, reported);
    }

    public void setSuppressRatingWizard(boolean on) {
        putBoolean("SUPPRESS_RATING_WIZARD", on);
    }

    public String getAccountTabName() {
        return getStringOrDefault("ACCOUNT_TAB_NAME", null);
    }

    public String getChartStudyConfig() {
        return getStringValue("CHART_STUDY_CONFIG");
    }

    public boolean isFxPortfolio() {
        return getBoolOrDefault("FX_PORTFOLIO", true);
    }

    public void applyUpgradeState(BaseTwsPlatform.UpgradeState state) {
        boolean isNewUser = state == BaseTwsPlatform.UpgradeState.NEW_USER;
        initTicksColorSchema(isNewUser);
        initLegacyOptionChains();
        disableServeOptInForNewUser(isNewUser);
        initQd4ItemsHighlight(state);
        applyLargerChartsIfNewUser(isNewUser);
        dismissNavMenuBannerIfNewUser(isNewUser);
        OrderEntryIntro.initDefaults(state == BaseTwsPlatform.UpgradeState.UPGRADE);
    }

    public String getLogUploadKey() {
        return getStringValue("LOG_UPLOAD_KEY");
    }

    public void setPostOrderStatusScreen(boolean enable) {
        putBoolean("POST_ORDER_STATUS_SCREEN", enable);
    }

    public void enableUserSpecificWatchlists() {
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public boolean isConfirmTransmit() {
        return getBoolOrDefault("CONFIRM_TRANSMIT", false);
    }

    public boolean isSuppressRatingWizard() {
        return getBoolOrDefault("SUPPRESS_RATING_WIZARD", false);
    }

    public void setAccountTabName(String accountTabName) {
        putString("ACCOUNT_TAB_NAME", accountTabName);
    }

    public void setChartStudyConfig(String chartStudyConfig) {
        putString("CHART_STUDY_CONFIG", chartStudyConfig);
    }

    public String getFyiSystemNotifyIds() {
        return getStringOrDefault("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public final void initTicksColorSchema(boolean isNew) {
        if (isNew && !containsKey("TICK_COLORS_SCHEMA")) {
            setTicksColorSchema((isNew && LanguageManager.isChineseOrJapanese()) ? TicksColorSchema.INVERSE : TicksColorSchema.REGULAR);
        }
    }

    public void setLogUploadKey(String userKey_) {
        if (StringUtils.isNotEmpty(userKey_)) {
            putString("LOG_UPLOAD_KEY", userKey_);
        }
    }

    public boolean isPostOrderStatusScreen() {
        return getBoolOrDefault("POST_ORDER_STATUS_SCREEN", true);
    }

    public void setShowAllOrders(boolean on) {
        putBoolean("SHOW_ALL_ORDERS", on);
    }

    public void setSwitchToLegacyOptionsChainEnabled(Boolean enabled) {
        putBoolean("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", enabled);
    }

    // Permitted domains are stored as one string separated by \u0001.
    public void addDomainCameraPermission(String domain) {
        if (!StringUtils.isNotEmpty(domain)) {
            return;
        }
        String allDomains_ = getStringValue("DOMAIN_CAMERA_PERMISSIONS");
        if (StringUtils.isEmpty(allDomains_)) {
            putString("DOMAIN_CAMERA_PERMISSIONS", domain);
        } else if (!isDomainPermissionMatch(allDomains_, domain)) {
            putString("DOMAIN_CAMERA_PERMISSIONS", allDomains_ + "\u0001" + domain);
        }
    }

    public String getChartStudyGroupConfig() {
        return getStringValue("CHART_STUDY_GROUP_CONFIG");
    }

    public void setFyiSystemNotifyIds(String fyiIds) {
        putString("FYI_SYSTEM_NOTIFY_IDS", fyiIds);
    }

    public final void applyLargerChartsIfNewUser(boolean isNew) {
        if (isNew) {
            setLargerCharts(true);
        }
    }

    public String getLogUploadUrl() {
        return getStringValue("LOG_UPLOAD_URL");
    }

    public void setPostTradeShowMoreDetails(boolean enable) {
        putBoolean("POST_TRADE_SHOW_MORE_DETAILS", enable);
    }

    public boolean isShowAllOrders() {
        return getBoolOrDefault("SHOW_ALL_ORDERS", false);
    }

    public boolean isSwitchToLegacyOptionsChainEnabled() {
        return getBoolOrDefault("SWITCH_TO_LEGACY_OPTIONS_CHAIN_ENABLED", false);
    }

    public String getAdid() {
        String simVal;
        if (ClientIdentity.getInstance().isDebugBuild() && StringUtils.isNotEmpty((simVal = getSimulatedAdid()))) {
            return simVal;
        }
        return getStringValue("ADID");
    }

    public void setChartStudyGroupConfig(String config) {
        putString("CHART_STUDY_GROUP_CONFIG", config);
    }

    public long getGcmToIbpush() {
        return getLongValue("GCM_TO_IBPUSH");
    }

    public void updateLiteUserFlags() {
        ControlFlags pinRequiredFlags = Control.getInstance().pinRequired();
        if (pinRequiredFlags != null && pinRequiredFlags.isLoaded()) {
            if (pinRequiredFlags.allowsLiteProIcon()) {
                putBoolean("LITE_PRO_ICON_ALLOWED", true);
            }
            putBoolean("LITE_USER", pinRequiredFlags.isLiteUser());
        }
    }

    public void setLogUploadUrl(String logUploadUrl) {
        putString("LOG_UPLOAD_URL", logUploadUrl);
    }

    public boolean isPostTradeShowMoreDetails() {
        return getBoolOrDefault("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public boolean shouldShowCompanyName() {
        return ControlFlags.isCompanyNameAlwaysShown() || getBoolOrDefault("SHOW_COMPANY_NAME", false);
    }

    public String getSwitchingColumnConfig() {
        return getStringValue("SWITCHING_COLUMN_CONFIG");
    }

    public void setAdid(String adid) {
        putString("ADID", adid);
    }

    public String getChartType() {
        return getStringValue("CHART_TYPE");
    }

    public void setGcmToIbpush(long value) {
        putLong("GCM_TO_IBPUSH", value);
    }

    public final void disableServeOptInForNewUser(boolean isNew) {
        if (isNew) {
            setServeOptIn(false);
            setServeRevertToast(false);
        }
    }

    public String getMac() {
        return getStringValue("MAC");
    }

    public void setPriceChartInOe(boolean on) {
        putBoolean("PRICE_CHART_IN_OE", on);
    }

    public void setShowFullScreenTvChartTooltip(boolean show) {
        putBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", show);
    }

    public void setSwitchingColumnConfig(String switchingColumnConfig) {
        putString("SWITCHING_COLUMN_CONFIG", switchingColumnConfig);
    }

    public void setAllowFxPreciseOrders(boolean allowFxPreciseOrders) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", allowFxPreciseOrders);
    }

    public void setChartType(String type) {
        putString("CHART_TYPE", type);
    }

    public String getGenerateKeysFatalErrorSimulation() {
        return getStringValue("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    public final void initQd4ItemsHighlight(BaseTwsPlatform.UpgradeState state) {
        int qd4ItemsHighlight = getIntOrDefault("QD4_ITEMS_HIGHLIGHT", -1);
        if (qd4ItemsHighlight == -1) {
            putInt("QD4_ITEMS_HIGHLIGHT", state == BaseTwsPlatform.UpgradeState.UPGRADE ? 7 : 0);
        }
    }

    public void setMac(String mac) {
        putString("MAC", mac);
    }

    public boolean isPriceChartInOe() {
        return getBoolOrDefault("PRICE_CHART_IN_OE", true);
    }

    public boolean isShowFullScreenTvChartTooltip() {
        return getBoolOrDefault("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public void setSyncColumnsLayout(boolean sync) {
        putBoolean("SYNC_COLUMNS_LAYOUT", sync);
    }

    public boolean isAllowFxPreciseOrders() {
        return !ControlFlags.isFxPrecisionDisabled() && getBoolOrDefault("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public String getChartUserStudiesConfig() {
        return getStringValue("CHART_USER_STUDIES_CONFIG");
    }

    public void setGenerateKeysFatalErrorSimulation(String exception) {
        putString("GENERATE_KEYS_FATAL_ERROR_SIMULATION", exception);
    }

    public final void initLegacyOptionChains() {
        String lastUpgradeState_ = getLastUpgradeState();
        if (lastUpgradeState_ != null) {
            if (lastUpgradeState_.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                putBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", false);
            }
            putBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
        }
    }

    // Moves user names from the old keys to the encoded ones.
    public final void migrateUsername() {
        if (has("USERNAME")) {
            String uname = getStringValue("USERNAME");
            if (StringUtils.isNotEmpty(uname) && ClientIdentity.getInstance() != null) {
                setUname(uname);
            }
            removeValue("USERNAME");
        }
        if (has("RO_USER")) {
            String roUname = getStringValue("RO_USER");
            if (StringUtils.isNotEmpty(roUname) && ClientIdentity.getInstance() != null) {
                setRoUname(roUname);
            }
            removeValue("RO_USER");
        }
    }

    /** The back key on a navigation root opens the navigation menu instead of asking to leave. */
    public boolean backKeyOpensNavMenu() {
        return getBoolOrDefault("BACK_KEY_OPENS_NAV_MENU", false);
    }

    public boolean showChartUpgradeHint() {
        return getBoolOrDefault("CHART_UPGRADE_HINT", false);
    }

    public void showChartUpgradeHint(boolean show) {
        putBoolean("CHART_UPGRADE_HINT", show);
    }

    public boolean showChartToolbarHint() {
        return getBoolOrDefault("CHART_TOOLBAR_HINT", false);
    }

    public void showChartToolbarHint(boolean show) {
        putBoolean("CHART_TOOLBAR_HINT", show);
    }

    public boolean chartUpgradeHintInitialized() {
        return getBoolOrDefault("CHART_UPGRADE_HINT_INITIALIZED", false);
    }

    public void chartUpgradeHintInitialized(boolean initialized) {
        putBoolean("CHART_UPGRADE_HINT_INITIALIZED", initialized);
    }

    public void setPrivacyMode(boolean on) {
        AppSettings appSettings = UserPersistentStorage.getSettings();
        if (appSettings != null) {
            appSettings.setPrivacyModeApplied(false);
        }
        putBoolean("PRIVACY_MODE", on);
    }

    public void setShowFxPrecision(boolean show) {
        putBoolean("SHOW_FX_PRECISION", show);
    }

    public boolean isSyncColumnsLayout() {
        return getBoolOrDefault("SYNC_COLUMNS_LAYOUT", true);
    }

    public void setAllowHotbackup(boolean allow) {
        putBoolean("ALLOW_HOTBACKUP", allow);
    }

    public void setChartUserStudiesConfig(String chartUserStudiesConfig) {
        putString("CHART_USER_STUDIES_CONFIG", chartUserStudiesConfig);
    }

    public boolean isAnalyticsEventsReported(String eventType) {
        return getBoolOrDefault("ANALYTICS_EVENTS_REPORTED_" + eventType, false);
    }

    public void setMtaCreated(boolean mtaCreated) {
        putBoolean("MTA_CREATED", mtaCreated);
    }

    public void setMiscUrlsRestSync(boolean on) {
        putBoolean("MISC_URLS_REST_SYNC", on);
    }

    public boolean isPrivacyMode() {
        return getBoolOrDefault("PRIVACY_MODE", false) && ControlFlags.privacyModeFeature.isEnabled(true);
    }

    public boolean isShowFxPrecision() {
        return !ControlFlags.isFxPrecisionDisabled() && getBoolOrDefault("SHOW_FX_PRECISION", false);
    }

    public void setSystemFonts(boolean systemFonts) {
        putBoolean("SYSTEM_FONTS", systemFonts);
    }

    public boolean isAllowHotbackup() {
        return getBoolOrDefault("ALLOW_HOTBACKUP", true);
    }

    public void migrateConfig() {
        migrateUsername();
        cleanupInvalidRedirectHosts();
        applyMissingDefaults();
    }

    public final Boolean getOptionalBoolean(String key) {
        String str = getStringValue(key);
        if (StringUtils.areEqual(str, Boolean.TRUE.toString())) {
            return true;
        }
        if (StringUtils.areEqual(str, Boolean.FALSE.toString())) {
            return false;
        }
        return null;
    }

    public boolean isMtaCreated() {
        return getBool("MTA_CREATED");
    }

    public boolean isMiscUrlsRestSync() {
        return getBoolOrDefault("MISC_URLS_REST_SYNC", false);
    }

    public void setPushIdToTelemetryReported(boolean reported) {
        putBoolean("PUSH_ID_TO_TELEMETRY_REPORTED", reported);
    }

    public void setShowLegacyContractDetails(boolean show) {
        putBoolean("SHOW_LEGACY_CONTRACT_DETAILS", show);
    }

    public boolean isSystemFonts() {
        return getBoolOrDefault("SYSTEM_FONTS", false);
    }

    public void setThirdPartyLogin(boolean allowed) {
        putBoolean("3RD_PARTY_LOGIN", allowed);
    }

    public final void cleanupInvalidRedirectHosts() {
        for (BaseConnectLogic.RedirectHost baseEndpoint : BaseConnectLogic.REDIRECT_HOSTS) {
            String value = getStringValue(baseEndpoint.key());
            if (StringUtils.isNotEmpty(value)) {
                ExpandedRowKey rdata = null;
                try {
                    rdata = BaseConnectLogic.parseRedirectHost(value);
                } catch (Throwable th) {
                    // an unparsable value is removed below
                }
                if (rdata == null) {
                    instance.removeValue(baseEndpoint.key());
                    LogUtils.logWarning(String.format("Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\"", baseEndpoint.key(), value));
                }
            }
        }
    }

    public String getChartPeriod(String noChartPeriodSaved) {
        return getStringOrDefault("CHART_PERIOD", noChartPeriodSaved);
    }

    public boolean isInverseTicksColor() {
        return getTicksColorSchema() == TicksColorSchema.INVERSE;
    }

    public long getMiscUrlsUpdateTime() {
        return getLongOrDefault("MISC_URLS_UPDATE_TIME", 0L);
    }

    public boolean isPushIdToTelemetryReported() {
        return getBool("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public boolean isShowLegacyContractDetails() {
        return getBoolOrDefault("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public String getTaxlotNossoCustomUrl() {
        return getStringValue("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public boolean isThirdPartyLogin() {
        return getBoolOrDefault("3RD_PARTY_LOGIN", true);
    }

    public void setComboPositionsEnabled(Boolean value) {
        putBoolean("COMBO_POSITIONS_ENABLED", value);
    }

    public void setGlobalTraderSimulation(boolean isGlobalTraderSimulation) {
        putBoolean("GLOBAL_TRADER_SIMULATION", isGlobalTraderSimulation);
    }

    public void setIbKeyInNavmenu(boolean ibKeyInNavmenu) {
        putBoolean("IB_KEY_IN_NAVMENU", ibKeyInNavmenu);
    }

    public void setMiscUrlsUpdateTime(long date) {
        putLong("MISC_URLS_UPDATE_TIME", date);
    }

    // A null value is stored as "?".
    public final void setOptionalBoolean(String key, Boolean value) {
        putString(key, value == null ? "?" : value.toString());
    }

    public boolean shouldShowLegacyMenu() {
        return !ControlFlags.isNewMenuEnabled() || getBoolOrDefault("SHOW_LEGACY_MENU", false);
    }

    public void setTaxlotNossoCustomUrl(String customUrl) {
        putString("TAXLOT_NOSSO_CUSTOM_URL", customUrl);
    }

    @Override
    public boolean isUuidChanged() {
        return getBool("UUID_CHANGED");
    }

    public boolean shouldAllowMfundExchange() {
        return ControlFlags.isMfundExchangeAlwaysAllowed() || (ControlFlags.isMfundExchangeSupported() && getBoolOrDefault("ALLOW_MFUND_EXCHANGE", false));
    }

    public boolean isComboPositionsEnabled() {
        return getBoolOrDefault("COMBO_POSITIONS_ENABLED", true);
    }

    public boolean isGlobalTraderSimulation() {
        return getBoolOrDefault("GLOBAL_TRADER_SIMULATION", false);
    }

    public boolean isIbKeyInNavmenu() {
        return getBoolOrDefault("IB_KEY_IN_NAVMENU", true);
    }

    public String getMtaNotChecked() {
        return getStringValue("MTA_NOT_CHECKED");
    }

    public final void putOrRemove(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            removeValue(key);
        } else {
            putString(key, value);
        }
    }

    public void setShowLegacyOptionChains(Boolean showLegacyOptionChains) {
        putBoolean("SHOW_LEGACY_OPTION_CHAINS", showLegacyOptionChains);
    }

    public String getTheme() {
        return getStringOrDefault("THEME", ControlFlags.isClassicThemeDefault() ? "0" : "2");
    }

    @Override
    public int getIbKeySleep() {
        return getIntValue("IB_KEY_SLEEP");
    }

    public void setAllowNightly(boolean allow) {
        putBoolean("ALLOW_NIGHTLY", allow);
    }

    public boolean isDomainCameraPermitted(String domain) {
        String allDomains_ = getStringValue("DOMAIN_CAMERA_PERMISSIONS");
        return isDomainPermissionMatch(allDomains_, domain);
    }

    public void setIbKeyQaMode(boolean ibKeyQaMode) {
        putBoolean("IB_KEY_QA_MODE", ibKeyQaMode);
    }

    public void setMtaNotChecked(String mtaNotChecked) {
        putString("MTA_NOT_CHECKED", mtaNotChecked);
    }

    public int getQd4ItemsHighlight() {
        return getIntOrDefault("QD4_ITEMS_HIGHLIGHT", 0);
    }

    public boolean isShowLegacyOptionChains() {
        return getBoolOrDefault("SHOW_LEGACY_OPTION_CHAINS", false);
    }

    public void setTheme(String theme) {
        putString("THEME", theme);
        CategoryIcons.INSTANCE.reset();
    }

    @Override
    public boolean isIbKeyQaMode() {
        return getBool("IB_KEY_QA_MODE");
    }

    public boolean isAllowNightly() {
        return getBool("ALLOW_NIGHTLY");
    }

    public int getContractDetailsShownCounter() {
        return getIntValue("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public final boolean isDomainPermissionMatch(String matchTo, String domainToCheck) {
        if (StringUtils.isEmpty(domainToCheck) || StringUtils.isEmpty(matchTo)) {
            return false;
        }
        for (String domain : matchTo.split("\u0001")) {
            if (StringUtils.areEqual(domainToCheck, domain)) {
                return true;
            }
        }
        return false;
    }

    public void setIbKeySimulateChangeUuid(boolean ibKeySimulateChangeUuid) {
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", ibKeySimulateChangeUuid);
    }

    public void setMtaShown(boolean mtaShown) {
        putBoolean("MTA_SHOWN", mtaShown);
    }

    public int getQuotesPageIndex() {
        return getIntValue("QUOTES_PAGE_INDEX");
    }

    public void setShowLiveOrders(boolean showLiveOrders) {
        putBoolean("SHOW_LIVE_ORDERS", showLiveOrders);
    }

    public void setTicksColorSchema(TicksColorSchema schema) {
        putString("TICK_COLORS_SCHEMA", schema.codeName());
        CategoryIcons.INSTANCE.reset();
    }

    @Override
    public boolean isIbKeySimulateSlowRecoveryCheck() {
        return getBool("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public void setAqaMode(boolean on) {
        putBoolean("AQA_MODE", on);
    }

    public void setContractDetailsShownCounter(int count) {
        putInt("CONTRACT_DETAILS_SHOWN_COUNTER", count);
    }

    public void setPartnerBuildSimulation(boolean on) {
        putBoolean("HSBC_BUILD_SIMULATION", on);
    }

    public boolean isIbKeySimulateChangeUuid() {
        return getBool("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void setNavMenuDeprecationBannerDismissed(boolean dismissed) {
        putBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", dismissed);
    }

    public void setQuotesPageIndex(int quotesPageIndex) {
        putInt("QUOTES_PAGE_INDEX", quotesPageIndex);
    }

    public boolean isShowLiveOrders() {
        return getBoolOrDefault("SHOW_LIVE_ORDERS", true);
    }

    public TicksColorSchema getTicksColorSchema() {
        String str = getStringValue("TICK_COLORS_SCHEMA");
        TicksColorSchema result = TicksColorSchema.byCodeName(str);
        return result == null ? TicksColorSchema.REGULAR : result;
    }

    @Override
    public void resetIbKeyState() {
        setIbKeyRecoveryDialogDeclined(false);
        setIbKeySimulateChangeUuid(false);
        setIbKeySimulateEligibleUuid(false);
        setUuidChanged(false);
        setIbKeyUuidRecoveryDeclined(false);
        setIbKeySleep(0);
    }

    public boolean isAqaMode() {
        return getBool("AQA_MODE");
    }

    public String getConverterChartPeriod() {
        return getStringValue("CONVERTER_CHART_PERIOD");
    }

    public boolean isPartnerBuildSimulation() {
        return getBoolOrDefault("HSBC_BUILD_SIMULATION", false);
    }

    @Override
    public void setIbKeyUuidRecoveryDeclined(boolean ibKeyUuidRecoveryDeclined) {
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", ibKeyUuidRecoveryDeclined);
    }

    public void setIbKeySimulateEligibleUuid(boolean ibKeySimulateEligibleUuid) {
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", ibKeySimulateEligibleUuid);
    }

    public boolean isNavMenuDeprecationBannerDismissed() {
        return getBoolOrDefault("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public long getRatingWizardShowTime() {
        return getLongOrDefault("RATING_WIZARD_SHOW_TIME", 0L);
    }

    public void setShowMenuBack(boolean showMenuBack) {
        putString("SHOW_MENU_BACK", Boolean.toString(showMenuBack));
    }

    public String getTimeZone() {
        return getStringOrDefault("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    @Override
    public boolean isExtendedLog() {
        return getBool("EXTENDED_LOG");
    }

    public void setAskIbotInOe(boolean on) {
        putBoolean("ASK_IBOT_IN_OE", on);
    }

    public void setConverterChartPeriod(String displayValue) {
        putOrRemove("CONVERTER_CHART_PERIOD", displayValue);
    }

    public String getPartnerEnvironment() {
        return getStringOrDefault("HSBC_ENVIRONMENT", "partner-prod");
    }

    public boolean isIbKeySimulateEligibleUuid() {
        return getBool("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void setNavMenuHint(boolean on) {
        putBoolean("NAV_MENU_HINT", on);
    }

    public void setRatingWizardShowTime(long time) {
        putLong("RATING_WIZARD_SHOW_TIME", time);
    }

    public boolean isShowMenuBack() {
        return Boolean.parseBoolean(getStringOrDefault("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void setTimeZone(String timeZone) {
        putString("TIME_ZONE", timeZone);
    }

    public boolean isAskIbotInOe() {
        return getBoolOrDefault("ASK_IBOT_IN_OE", true);
    }

    public String getCqeCache() {
        return getStringValue("CQE_CACHE");
    }

    public void setPartnerEnvironment(String env) {
        putString("HSBC_ENVIRONMENT", env);
    }

    public void setIbKeySimulateLegacyIbkeyPresent(boolean ibKeySimulateLegacyIbkeyPresent) {
        putBoolean("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT", ibKeySimulateLegacyIbkeyPresent);
    }

    public boolean isNavMenuHint() {
        return getBoolOrDefault("NAV_MENU_HINT", false);
    }

    public void setReadOnlyAccessAdShown(boolean shown) {
        putBoolean("READ_ONLY_ACCESS_AD_SHOWN", shown);
    }

    public void setShowPortfolioPullDownBanner(boolean showPortfolioPullDownBanner) {
        putBoolean("showPortfolioPullDownBanner", showPortfolioPullDownBanner);
    }

    public void setTradingViewChart(boolean on) {
        putBoolean("TRADING_VIEW_CHART", on);
    }

    @Override
    public void setUuidChanged(boolean uuidChanged) {
        putBoolean("UUID_CHANGED", uuidChanged);
    }

    public void setAutoReconnect(boolean on) {
        putBoolean("AUTO_RECONNECT", on);
    }

    public void setCqeCache(String cqeCache) {
        putString("CQE_CACHE", cqeCache);
    }

    public String getIbKeyCheckDefaultAccount() {
        return getStringValue("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public boolean isIbKeySimulateLegacyIbkeyPresent() {
        return getBool("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT");
    }

    public void setNoAndroidKeyStoreSimulation(boolean on) {
        putBoolean("NO_ANDROID_KEY_STORE_SIMULATION", on);
    }

    public boolean isReadOnlyAccessAdShown() {
        return getBoolOrDefault("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public boolean isShowPortfolioPullDownBanner() {
        return getBoolOrDefault("showPortfolioPullDownBanner", true);
    }

    public boolean isTradingViewChart() {
        return getBoolOrDefault("TRADING_VIEW_CHART", true);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBoolOrDefault("PUBLIC_NETWORK", true);
    }

    public boolean isAutoReconnect() {
        return getBoolOrDefault("AUTO_RECONNECT", true);
    }

    public void setCrashOnInit(boolean on) {
        putBoolean("CRASH_ON_INIT", on);
    }

    public void setIbKeyCheckDefaultAccount(String ibKeyCheckDefaultAccount) {
        putString("IB_KEY_CHECK_DEFAULT_ACCOUNT", ibKeyCheckDefaultAccount);
    }

    public void setIbKeySimulateSlowRecoveryCheck(boolean ibKeySimulateSlowRecoveryCheck) {
        putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", ibKeySimulateSlowRecoveryCheck);
    }

    public boolean isNoAndroidKeyStoreSimulation() {
        return getBoolOrDefault("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public String getRoUname() {
        return StringCodec.decode(getStringValue("RO_UNAME"));
    }

    public void setShowPositionValueInBaseCurrency(boolean showPositionValueInBaseCurrency) {
        putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", showPositionValueInBaseCurrency);
    }

    public void setTvChartAdChecked(boolean checked) {
        putBoolean("TV_CHART_AD_CHECKED", checked);
    }

    public String getChartBarSize() {
        return getStringValue("CHART_BAR_SIZE");
    }

    public boolean isCrashOnInit() {
        return getBool("CRASH_ON_INIT");
    }

    public void setIbKeyPinNumersOnly(boolean numersOnly) {
        putBoolean("IB_KEY_PIN_NUMERS_ONLY", numersOnly);
    }

    public boolean isPaperTrading() {
        return getBoolOrDefault("PAPER_TRADING", false);
    }

    public void setNonSslConnectionAcceptedByUser(boolean on) {
        putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", on);
    }

    public void setRoUname(String roUname) {
        putString("RO_UNAME", StringCodec.encode(roUname));
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBoolOrDefault("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public boolean isTvChartAdChecked() {
        return getBoolOrDefault("TV_CHART_AD_CHECKED", false);
    }

    public void setChartBarSize(String displayValue) {
        putOrRemove("CHART_BAR_SIZE", displayValue);
    }

    public boolean isDebugKeys() {
        return getBool("DEBUG_KEYS");
    }

    public boolean isIbKeyPinNumersOnly() {
        return getBoolOrDefault("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void setPublicNetwork(boolean publicNetwork) {
        putBoolean("PUBLIC_NETWORK", publicNetwork);
    }

    public boolean isNonSslConnectionAcceptedByUser() {
        return getBoolOrDefault("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public String getNearestServerValue(String key) {
        if (isNearestServerDisabled()) {
            return null;
        }
        return getStringValue(key);
    }

    public void setRecurringInvestmentsOrderAds(boolean show) {
        putBoolean("RECURRING_INVESTMENTS_ORDER_ADS", show);
    }

    public String getUid() {
        return getStringValue("UID");
    }

    public void setBasicDisplayMode(boolean value) {
        putBoolean("BASIC_DISPLAY_MODE", value);
    }

    public String getDefaultFullChartPeriod() {
        return getStringOrDefault("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void setIbKeyRecoveryDialogDeclined(boolean declined) {
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", declined);
    }

    public void setSdsaLandingAuthPreferred(boolean on) {
        putBoolean("SDSA_LANDING_AUTH_PREFERRED", on);
    }

    public void setOrderEditAccountData(boolean on) {
        putBoolean("ORDER_EDIT_ACCOUNT_DATA", on);
    }

    public void setRedirectHost(AppSessionFacade session, String host) {
        putOrRemove(getRedirectHostKey(session), host);
    }

    public boolean isRecurringInvestmentsOrderAds() {
        return getBoolOrDefault("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public boolean isBasicDisplayMode() {
        return getBoolOrDefault("BASIC_DISPLAY_MODE", false);
    }

    public void setDefaultFullChartPeriod(String value) {
        putOrRemove("DEFAULT_FULL_CHART_PERIOD", value);
    }

    public boolean isIbKeyRecoveryDialogDeclined() {
        return getBool("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBoolOrDefault("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public boolean isOrderEditAccountData() {
        return getBoolOrDefault("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public void setRecurringInvestmentsPostTradeAds(boolean show) {
        putBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", show);
    }

    public long getUpgradeReminderTime() {
        return getLongValue("UPGRADE_REMINDER_TIME");
    }

    public void setBeepFortrade(boolean beepFortrade) {
        putBoolean("BEEP_FORTRADE", beepFortrade);
    }

    public void setDevBuild(boolean newval) {
        putBoolean("DEV_BUILD", newval);
    }

    public void setIbKeySleep(int ibKeySleep) {
        putInt("IB_KEY_SLEEP", ibKeySleep);
    }

    public String getLanguage() {
        return getStringValue("LANGUAGE");
    }

    public String getValreDexTabName() {
        return getStringOrDefault("ORDERS_TRADES_TAB_NAME", null);
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean shown) {
        putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", shown);
    }

    public boolean isRecurringInvestmentsPostTradeAds() {
        return getBoolOrDefault("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public void setUpgradeReminderTime(long time) {
        putLong("UPGRADE_REMINDER_TIME", time);
    }

    public boolean isBeepFortrade() {
        return getBoolOrDefault("BEEP_FORTRADE", true);
    }

    public boolean isDevBuild() {
        return getBoolOrDefault("DEV_BUILD", false);
    }

    public boolean isIbKeyUuidRecoveryDeclined() {
        return getBool("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    public void setLanguage(String language) {
        putString("LANGUAGE", language);
    }

    public void setValreDexTabName(String orderTradesTabName) {
        putString("ORDERS_TRADES_TAB_NAME", orderTradesTabName);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBool("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void setServeRevertToast(boolean on) {
        putBoolean("SERVE_REVERT_TOAST", on);
    }

    public void setUpgradeToShortTokenHashes(boolean on) {
        putBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", on);
    }

    public int getBingoShownCounter() {
        return getIntValue("BINGO_SHOWN_COUNTER");
    }

    public String getDeviceManufacture() {
        return getStringValue("DEVICE_MANUFACTURE");
    }

    public void setIbPushDebugInNotificationBar(boolean on) {
        putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", on);
    }

    public void setLanguageChanged(boolean newval) {
        putBoolean("LANGUAGE_CHANGED", newval);
    }

    public String getOsApiVersion() {
        return getStringValue("OS_API_VERSION");
    }

    public void setEnableReadOnlyLogin(boolean enableReadOnlyLogin) {
        putBoolean("ENABLE_READ_ONLY_LOGIN", enableReadOnlyLogin);
    }

    public boolean isServeRevertToast() {
        return getBoolOrDefault("SERVE_REVERT_TOAST", true);
    }

    public boolean isUpgradeToShortTokenHashes() {
        return getBoolOrDefault("UPGRADE_TO_SHORT_TOKEN_HASHES", false);
    }

    public void setBingoShownCounter(int bingoShownCount) {
        putInt("BINGO_SHOWN_COUNTER", bingoShownCount);
    }

    public String getDeviceVer() {
        return getStringValue("DEVICE_VER");
    }

    public boolean isIbPushDebugInNotificationBar() {
        return getBoolOrDefault("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", ClientIdentity.getInstance().isEmulator());
    }

    public boolean isLanguageChanged() {
        return getBoolOrDefault("LANGUAGE_CHANGED", false);
    }

    public void setOsApiVersion(String osApiVersion) {
        putString("OS_API_VERSION", osApiVersion);
    }

    public boolean isEnableReadOnlyLogin() {
        return getBoolOrDefault("ENABLE_READ_ONLY_LOGIN", false);
    }

    public void setServeOptIn(boolean on) {
        putBoolean("SERVE_OPT_IN", on);
    }

    public void setUseNsSecureConnect(boolean on) {
        putBoolean("USE_NS_SECURE_CONNECT", on);
    }

    public int getAlraFenFont() {
        return getIntValue("BOOK_TRADER_FONT");
    }

    public void setDhAuthFailSimulation(boolean on) {
        putBoolean("DH_AUTH_FAIL_SIMULATION", on);
    }

    public void setEnableIbPush(boolean enableIbPush) {
        putBoolean("ENABLE_IB_PUSH", enableIbPush);
    }

    public void setLanguageEnabled(boolean languageEnabled) {
        putBoolean("LANGUAGE_ENABLED", languageEnabled);
    }

    public String getOsVersion() {
        return getStringValue("OS_VERSION");
    }

    public void setRememberMeIntroDisplayed(boolean displayed) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", displayed);
    }

    public boolean isServeOptIn() {
        return getBoolOrDefault("SERVE_OPT_IN", true);
    }

    public boolean isUseNsSecureConnect() {
        return getBoolOrDefault("USE_NS_SECURE_CONNECT", !ClientIdentity.getInstance().isEmulator());
    }

    public void setAlraFenFont(int value) {
        putInt("BOOK_TRADER_FONT", value);
    }

    public boolean isDhAuthFailSimulation() {
        return getBoolOrDefault("DH_AUTH_FAIL_SIMULATION", false);
    }

    public boolean isEnableIbPush() {
        return getBoolOrDefault("ENABLE_IB_PUSH", false);
    }

    public boolean isLanguageEnabled() {
        return getBoolOrDefault("LANGUAGE_ENABLED", true);
    }

    public void setOsVersion(String osVersion) {
        putString("OS_VERSION", osVersion);
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBoolOrDefault("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void setShowTvChartBanner(boolean show) {
        putBoolean("SHOW_TV_CHART_BANNER", show);
    }

    public void setUseSsl(boolean on) {
        putBoolean("USE_SSL", on);
    }

    public String getAlraFenOrderParams() {
        return getStringValue("BOOK_TRADER_ORDER_PARAMS");
    }

    // Clears a single highlight bit; returns true if the stored flags changed.
    public boolean disableQd4ItemHighlight(int itemFlag) {
        if (Integer.bitCount(itemFlag) != 1) {
            LogUtils.logError("disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but number of set bit is " + Integer.bitCount(itemFlag));
            return false;
        }
        int qd4ItemsHighlight = getQd4ItemsHighlight();
        int newWord = (~itemFlag) & qd4ItemsHighlight;
        if (qd4ItemsHighlight == newWord) {
            return false;
        }
        putInt("QD4_ITEMS_HIGHLIGHT", newWord);
        return true;
    }

    public void setIbPushExtendedLog(boolean on) {
        putBoolean("IB_PUSH_EXTENDED_LOG", on);
    }

    public void setLargerCharts(boolean on) {
        putBoolean("LARGER_CHARTS", on);
    }

    public void setPaidWasLogged(boolean on) {
        putBoolean("PAID_WAS_LOGGED", on);
    }

    public void clearDomainCameraPermissions() {
        putString("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    public boolean isShowTvChartBanner() {
        return getBoolOrDefault("SHOW_TV_CHART_BANNER", false);
    }

    // Falls back to SSL unless the stored setting agrees with the host type.
    public boolean isSslRequired(String host) {
        boolean isSpec = isSpecialHost(host);
        boolean use = getBoolOrDefault("USE_SSL", !isSpec);
        int useSslMatchConfig = (!use || isSpec) ? 0 : 1;
        int noSslMatchConfig = (!use && (isSpec || (ClientIdentity.getInstance().isEmulator() && isForceShowSsl()))) ? 1 : 0;
        if (useSslMatchConfig != 0 || noSslMatchConfig != 0) {
            return use;
        }
        return true;
    }

    public void setAlraFenOrderParams(String orderParams) {
        putString("BOOK_TRADER_ORDER_PARAMS", orderParams);
    }

    public boolean isNearestServerDisabled() {
        return !getBoolOrDefault("USE_NEAREST_SERVER", true);
    }

    public boolean isIbPushExtendedLog() {
        return getBoolOrDefault("IB_PUSH_EXTENDED_LOG", ClientIdentity.getInstance().isDebugBuild());
    }

    public boolean isLargerCharts() {
        return getBoolOrDefault("LARGER_CHARTS", false);
    }

    public boolean isPaidWasLogged() {
        return getBool("PAID_WAS_LOGGED");
    }

    public void setResetQuotes(boolean reset) {
        putBoolean("RESET_QUOTES", reset);
    }

    public void setShowTvChartTooltip(boolean show) {
        putBoolean("SHOW_TV_CHART_TOOLTIP", show);
    }

    public boolean isUseSsl() {
        return getBoolOrDefault("USE_SSL", true);
    }

    public void setBuildBranch(String value) {
        putString("BUILD_BRANCH", value);
    }

    public void setDisableSslCheck(boolean disable) {
        putBoolean("DISABLE_SSL_CHECK", disable);
    }

    public String getIbPushMsgsIds() {
        return getStringValue("IB_PUSH_MSGS_IDS");
    }

    public String getLastFarm() {
        return getStringValue("LAST_FARM");
    }

    public void setPaperTrading(boolean papertrading) {
        putBoolean("PAPER_TRADING", papertrading);
    }

    public boolean isResetQuotes() {
        return getBoolOrDefault("RESET_QUOTES", true);
    }

    public boolean isShowTvChartTooltip() {
        return getBoolOrDefault("SHOW_TV_CHART_TOOLTIP", false);
    }

    public String get2ndFactor() {
        return getStringValue("2ndFactor");
    }

    public void setBuildDate(String value) {
        putString("BUILD_DATE", value);
    }

    public boolean isDisableSslCheck() {
        return getBool("DISABLE_SSL_CHECK");
    }

    public void setIbPushMsgsIds(String ids) {
        putString("IB_PUSH_MSGS_IDS", ids);
    }

    public void setLastFarm(String lastFarm) {
        putString("LAST_FARM", lastFarm);
    }

    public int getPaperTradingLogonState() {
        return getIntOrDefault("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setResetScanners(boolean reset) {
        putBoolean("RESET_SCANNERS", reset);
    }

    public void setPortfolioShowZeroPositions(boolean showZeros) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", showZeros);
    }

    public void set2ndFactor(String secondFactor) {
        putString("2ndFactor", secondFactor);
    }

    public String getBuildId() {
        return getStringValue("BUILD_ID");
    }

    public void setDsaAdsShowAllowed(boolean allowed) {
        putBoolean("DSA_ADS_SHOW_ALLOWED", allowed);
    }

    public String getIbPushServiceFarm() {
        return getStringValue("IB_PUSH_SERVICE_FARM");
    }

    public long getLastLogUpdateDate() {
        return getLongValue("LAST_LOG_UPDATE_DATE");
    }

    public void setPaperTradingLogonState(int state) {
        putInt("PAPER_TRADING_LOGON_STATE", state);
    }

    public boolean isResetScanners() {
        return getBool("RESET_SCANNERS");
    }

    public boolean isPortfolioShowZeroPositions() {
        return getBoolOrDefault("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public String getUname() {
        return StringCodec.decode(getStringValue("UNAME"));
    }

    public void setBuildId(String value) {
        putString("BUILD_ID", value);
    }

    public boolean isDsaAdsShowAllowed() {
        return getBool("DSA_ADS_SHOW_ALLOWED");
    }

    public long getIbPushSuppressTime() {
        return getLongOrDefault("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public void setLastLogUpdateDate(long lastLogUpdateDate) {
        putLong("LAST_LOG_UPDATE_DATE", lastLogUpdateDate);
    }

    public void setPartitionInfoSeen(boolean seen) {
        putBoolean("PARTITION_INFO_SEEN", seen);
    }

    public String getRestTelemetryUrl() {
        return getStringValue("REST_TELEMETRY_URL");
    }

    public Boolean getSimGcmAvailability() {
        return getOptionalBoolean("SIM_GCM_AVAILABILITY");
    }

    public void setUname(String uname) {
        putString("UNAME", StringCodec.encode(uname));
    }

    public void setTradeButtonSellBuy(boolean tradeButtonSellBuy) {
        putBoolean("TRADE_BUTTON_SELL_BUY", tradeButtonSellBuy);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean on) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", on);
    }

    public void setIbPushSuppressTime(long time) {
        putLong("IB_PUSH_SUPPRESS_TIME", time);
    }

    public String getLastLoginHost() {
        return getStringValue("LAST_LOGIN_HOST");
    }

    public boolean isPartitionInfoSeen() {
        return getBoolOrDefault("PARTITION_INFO_SEEN", false);
    }

    public void setRestTelemetryUrl(String url) {
        putString("REST_TELEMETRY_URL", url);
    }

    public void setSimGcmAvailability(Boolean value) {
        setOptionalBoolean("SIM_GCM_AVAILABILITY", value);
    }

    public String getVersion() {
        return getStringValue("VERSION");
    }

    public PersistentConfig(Context context) {
        super(context);
    }

    // Settings the session (BaseClient) and push registration read and write.
    public boolean doAAT2() {
        return getBoolOrDefault("DO_AAT2", false);
    }

    public String getClientNameOverride() {
        return getStringValue("CLIENT_NAME_OVERRIDE");
    }

    public void setLoginName(String loginName) {
        putString("LOGIN_NAME", loginName);
    }

    public void setEnvironment(boolean environment) {
        putBoolean("ENVIRONMENT", environment);
    }

    public boolean getEnvironment() {
        return getBoolOrDefault("ENVIRONMENT", false);
    }

    /** The IB Key app's QA mode (login options). */
    public boolean isKeyAppQaMode() {
        return getBoolOrDefault("KEY_APP_QA_MODE", false);
    }

    public void setKeyAppQaMode(boolean on) {
        putBoolean("KEY_APP_QA_MODE", on);
    }

    /** Usage telemetry is sent (login options' ENABLE_TELEMETRY; on by default). */
    public boolean isTelemetryEnabled() {
        return getBoolOrDefault("ENABLE_TELEMETRY", true);
    }

    public void setTelemetryEnabled(boolean on) {
        putBoolean("ENABLE_TELEMETRY", on);
    }

    public void setDemoEmailLogin(boolean demoEmailLogin) {
        putBoolean("DEMO_EMAIL_LOGIN", demoEmailLogin);
    }

    public int getLogonState() {
        return getIntOrDefault("LOGON_STATE", 0);
    }

    public void setLogonState(int state) {
        putInt("LOGON_STATE", state);
    }

    public String getDialer() {
        return getStringValue("DIALER");
    }

    public boolean isDarkTheme() {
        return getBoolOrDefault("DARK_THEME", false);
    }

    public boolean isNotificationsEnabled() {
        return getBoolOrDefault("NOTIFICATIONS_ENABLED", true);
    }

    public boolean isAnalyticsEnabled() {
        return getBoolOrDefault("ANALYTICS_ENABLED", false);
    }

    public String getGeoLocation() {
        return getStringValue("GEO_LOCATION");
    }

    public boolean isSeamlessEnabled() {
        return getBoolOrDefault("SEAMLESS_ENABLED", false);
    }

    public boolean usePublicPushHost() {
        return getBoolOrDefault("USE_PUBLIC_PUSH_HOST", true);
    }
}
