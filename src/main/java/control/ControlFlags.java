/*
 * Keeps the session's feature flags as a concurrent set of names, plus an int of state bits. The
 * newest instance built becomes the static current, which the Flag constants and the static
 * accessors read at call time; the instance accessors read their own holder's set. apply()
 * replaces the set with the trimmed, non-blank names it is given, marks the holder loaded and
 * notifies the ControlListeners; reset() empties it and notifies them as a logoff. setState and
 * set change the bits and tell the FlagListeners whether READ_WRITE is set.
 */
package control;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's feature flags and read-only/read-write state. The server sends the enabled
 * flags in its login reply (field "features", a comma-separated list of the flag names below);
 * apply() stores them and tells the listeners. A flag the server did not send is off.
 * The static accessors read the current session's flags (the one Control holds).
 */
public class ControlFlags {

    /**
     * State bits combine: 3 is READ_WRITE with READ_ONLY also set, which isReadOnly treats as not
     * read-only; 6 is READ_ONLY plus HOTBACKUP, which is read-only.
     */
    public static final int READ_WRITE = 1;
    public static final int READ_ONLY = 2;
    public static final int HOTBACKUP = 4;

    /**
     * Starts as a holder made while the class initialises. Each later constructor call replaces
     * it, so the last instance built is the one the Flag constants and the static accessors read.
     */
    private static volatile ControlFlags current = new ControlFlags();

    /** A named flag; before the server's flags arrive each call answers its given default. */
    public static final class Flag {
        private final String name;

        public Flag(String name) {
            this.name = name;
        }

        public boolean isEnabled(boolean defaultValue) {
            // Before any apply, or after reset, loaded is false and the caller's default is
            // returned. Once loaded, only membership counts, so a flag the server did not send
            // reads false even with a default of true.
            return current.loaded ? current.has(name) : defaultValue;
        }

        public boolean isEnabled() {
            // Ignores loaded: before the flags arrive this is false, whatever default another
            // caller would pass.
            return current.has(name);
        }

        public boolean value(boolean defaultValue) {
            // value and get are isEnabled(default) under other names.
            return isEnabled(defaultValue);
        }

        public boolean get(boolean defaultValue) {
            return isEnabled(defaultValue);
        }

        public boolean isSet() {
            // Same answer as isEnabled(): membership only, whether or not the flags have loaded.
            return current.has(name);
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            // Prints membership only, for example "scanners=false" before the flags load.
            return name + "=" + isEnabled();
        }
    }

    /**
     * Names are matched exactly as written, case included, by a plain set lookup: the server's
     * "alertsSupport" sets alertsSupport, but "AlertsSupport" would not.
     */
    public static final Flag CONFIG_ITEMS = new Flag("CONFIG_ITEMS");
    /** The session trades crypto only (SecType.isCryptoOnly). */
    public static final Flag CRYPTO_ONLY = new Flag("CRYPTO_ONLY");
    public static final Flag COST_REPORT_FLAG = new Flag("COST_REPORT_FLAG");
    public static final Flag DB_PRIVACY_MODE_FLAG = new Flag("DB_PRIVACY_MODE_FLAG");
    public static final Flag ONE_CANCELS_ANOTHER = new Flag("ONE_CANCELS_ANOTHER");
    public static final Flag ORDER_ATTRIBUTES = new Flag("ORDER_ATTRIBUTES");
    public static final Flag ORDER_CONDITIONS = new Flag("ORDER_CONDITIONS");
    public static final Flag ORDER_INFO = new Flag("ORDER_INFO");
    public static final Flag PHYSICAL_SEC_TYPES = new Flag("PHYSICAL_SEC_TYPES");
    public static final Flag accountMinimums = new Flag("accountMinimums");
    public static final Flag alertsSupport = new Flag("alertsSupport");
    public static final Flag allowExitStrategy = new Flag("allowExitStrategy");
    public static final Flag bulletinMessages = new Flag("bulletinMessages");
    public static final Flag closePositions = new Flag("closePositions");
    public static final Flag contractDetails = new Flag("contractDetails");
    public static final Flag delayedDataAutoAccept = new Flag("delayedDataAutoAccept");
    public static final Flag ewrapper = new Flag("ewrapper");
    public static final Flag featureFlag = new Flag("featureFlag");
    public static final Flag generalNews = new Flag("generalNews");
    public static final Flag liveAccountInfo = new Flag("liveAccountInfo");
    public static final Flag marketRules = new Flag("marketRules");
    public static final Flag newsHeadlines = new Flag("newsHeadlines");
    public static final Flag orderPresets = new Flag("orderPresets");
    public static final Flag portfolioDetails = new Flag("portfolioDetails");
    public static final Flag positionDetails = new Flag("positionDetails");
    public static final Flag presaleAlerts = new Flag("presaleAlerts");
    public static final Flag priceManagementFlag = new Flag("priceManagementFlag");
    public static final Flag privacyModeFeature = new Flag("privacyModeFeature");
    public static final Flag quickDelayedData = new Flag("quickDelayedData");
    public static final Flag scanners = new Flag("scanners");
    public static final Flag securedNews = new Flag("securedNews");
    public static final Flag snackbarsEnabled = new Flag("snackbarsEnabled");
    public static final Flag tradeAlerts = new Flag("tradeAlerts");
    public static final Flag waitListAlerts = new Flag("waitListAlerts");
    public static final Flag yellowDot = new Flag("yellowDot");

    /**
     * A concurrent set, so readers on any thread can test names while apply changes it.
     */
    private final Set<String> features = ConcurrentHashMap.newKeySet();
    /**
     * ControlListeners, told on apply and on reset; a one-shot listener is dropped after its first
     * call.
     */
    private final CopyOnWriteArrayList<ControlListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * FlagListeners, told on every setState or set.
     */
    private final CopyOnWriteArrayList<FlagListener> flagListeners = new CopyOnWriteArrayList<>();
    /**
     * False until the first apply and again after reset; Flag.isEnabled(default) uses it to choose
     * between the default and the set.
     */
    private volatile boolean loaded;
    private volatile int state;

    public ControlFlags() {
        // Building a second holder switches every static reader to it, even while the first holder
        // is still in use.
        current = this;
    }

    public static ControlFlags current() {
        // The holder the static accessors read; it changes only when a new ControlFlags is built.
        return current;
    }

    /** Stores the flags the server sent and tells the listeners. */
    public void apply(Collection<String> enabled) {
        // The names are gathered into a separate set first, so the shared set is changed in two
        // steps from a finished list.
        Set<String> next = new HashSet<>();
        if (enabled != null) {
            for (String s : enabled) {
                // Null and blank names are dropped and the others trimmed, so " scanners " enables
                // scanners and an empty entry enables nothing.
                if (s != null && !s.trim().isEmpty()) {
                    next.add(s.trim());
                }
            }
        }
        // Adds and then retains instead of clearing and adding, so readers on other threads see
        // the old flags, or old plus new, but never an empty set part-way through. With {a,b} held
        // and {b,c} applied, the set goes to {a,b,c}, then {b,c}.
        features.addAll(next);
        features.retainAll(next);
        // The holder is marked loaded even for null or empty input, so from here Flag defaults
        // stop applying and every flag missing from the set reads off.
        loaded = true;
        notifyListeners(false);
    }

    /** Parses a comma-separated flag list as the login reply carries it. */
    public void apply(String commaSeparated) {
        // "a,,b " splits into "a", an empty part and "b ", which apply trims and filters to {a,b}.
        // A null turns every flag off but still marks the holder loaded.
        apply(commaSeparated == null ? null : java.util.Arrays.asList(commaSeparated.split(",")));
    }

    public boolean has(String name) {
        // Reads this holder whether or not it has loaded, so before any apply every name answers
        // false.
        return features.contains(name);
    }

    /** The session holds key tokens (flag "hasKeyTokens" from the server). */
    public boolean hasKeyTokens() {
        return has("hasKeyTokens");
    }

    public boolean isEnabled(String name) {
        return has(name);
    }

    /** True while a PIN is required (flag "pinRequired"; Control.pinRequired() answers this holder). */
    public boolean isEnabled() {
        return has("pinRequired");
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Clears the session's flags and state on logout. */
    public void reset() {
        // The set is emptied and loaded cleared before the listeners run, so during the logoff
        // call they see no flags and Flag defaults in force. state returns to 0 without a
        // FlagListener call.
        features.clear();
        loaded = false;
        state = 0;
        notifyListeners(true);
    }

    public void setState(int state) {
        this.state = state;
        // Every listener is told on each call, even when the value did not change, and gets only
        // the READ_WRITE bit: true for 3, false for 2.
        for (FlagListener l : flagListeners) {
            l.onFlagChanged(this, (state & READ_WRITE) != 0);
        }
    }

    public void set(int bit) {
        // Only adds bits; clearing one takes setState with the full value. set(READ_ONLY) on a
        // state of 1 gives 3.
        setState(state | bit);
    }

    public int getState() {
        return state;
    }

    public boolean isReadOnly() {
        // READ_WRITE wins. States 2 and 6 are read-only and 3 is not; 0 is neither.
        return (state & READ_ONLY) != 0 && (state & READ_WRITE) == 0;
    }

    public void addListener(ControlListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it is told once per change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ControlListener listener) {
        listeners.remove(listener);
    }

    public void addFlagListener(FlagListener listener) {
        // As with ControlListeners, a listener already registered is not added again.
        flagListeners.addIfAbsent(listener);
    }

    public void removeFlagListener(FlagListener listener) {
        flagListeners.remove(listener);
    }

    private void notifyListeners(boolean logoff) {
        for (ControlListener l : listeners) {
            // Removing during the loop is allowed because CopyOnWriteArrayList iterates a
            // snapshot. Every listener present when the loop began is called once, and a one-shot
            // listener is dropped only after its call.
            l.onChange(this, logoff);
            if (l.isOneShot()) {
                listeners.remove(l);
            }
        }
    }

    /**
     * The static accessors from here read current, the last holder built, at call time. Each one's
     * flag text is the method's own name, for example "allowTest".
     */
    public static boolean allowTest() {
        return current.has("allowTest");
    }

    public static boolean allowWelcome() {
        return current.has("allowWelcome");
    }

    public static boolean canOpenWebView() {
        return current.has("canOpenWebView");
    }

    public static boolean configItemsEnabled() {
        return current.has("configItemsEnabled");
    }

    public static boolean extendedInfoEnabled() {
        return current.has("extendedInfoEnabled");
    }

    public static boolean haveEarlyVersion() {
        return current.has("haveEarlyVersion");
    }

    public static boolean impactEligibilityEnabled() {
        return current.has("impactEligibilityEnabled");
    }

    public static boolean impactEnabled() {
        return current.has("impactEnabled");
    }

    public static boolean isAccountSummaryMode() {
        return current.has("isAccountSummaryMode");
    }

    public static boolean isActiveXEnabled() {
        return current.has("isActiveXEnabled");
    }

    public static boolean isAdidEnabled() {
        return current.has("isAdidEnabled");
    }

    public static boolean isBranded() {
        return current.has("isBranded");
    }

    public static boolean isBrandedLogin() {
        return current.has("isBrandedLogin");
    }

    public static boolean isBrandedSplash() {
        return current.has("isBrandedSplash");
    }

    public static boolean isBrandingEnabled() {
        return current.has("isBrandingEnabled");
    }

    public static boolean isCalendarDisabled() {
        return current.has("isCalendarDisabled");
    }

    public static boolean isCashQuantityToggleEnabled() {
        return current.has("isCashQuantityToggleEnabled");
    }

    public static boolean isCentralBrand() {
        return current.has("isCentralBrand");
    }

    public static boolean isChineseAccount() {
        return current.has("isChineseAccount");
    }

    public static boolean isClassicThemeDefault() {
        return current.has("isClassicThemeDefault");
    }

    public static boolean isCoBranded() {
        return current.has("isCoBranded");
    }

    public static boolean isCompanyNameAlwaysShown() {
        return current.has("isCompanyNameAlwaysShown");
    }

    public static boolean isContractDetails3() {
        return current.has("isContractDetails3");
    }

    public static boolean isContractsFilterEnabled() {
        return current.has("isContractsFilterEnabled");
    }

    public static boolean isDdEnabled(Object api, Object deviceInfo) {
        return current.has("isDdEnabled");
    }

    public static boolean isDebitCardAllowed(Object serverSupport, Object accountId) {
        return current.has("isDebitCardAllowed");
    }

    public static boolean isDebitCardEnabled(Object api, Object accountId) {
        return current.has("isDebitCardEnabled");
    }

    public static boolean isDefaultAccountSupported() {
        return current.has("isDefaultAccountSupported");
    }

    public static boolean isDefaultAcctEnabled() {
        return current.has("isDefaultAcctEnabled");
    }

    public static boolean isDemoMode() {
        return current.has("isDemoMode");
    }

    public static boolean isDepositCheckAllowed(Object serverSupport, Object accountId) {
        return current.has("isDepositCheckAllowed");
    }

    public static boolean isDirectDebitAllowed(Object serverSupport, Object accountId) {
        return current.has("isDirectDebitAllowed");
    }

    public static boolean isDisclaimerRequired() {
        return current.has("isDisclaimerRequired");
    }

    public static boolean isFeeDisclosureEnabled() {
        return current.has("isFeeDisclosureEnabled");
    }

    public static boolean isFeedbackAllowed() {
        return current.has("isFeedbackAllowed");
    }

    public static boolean isFeedbackDisabled() {
        return current.has("isFeedbackDisabled");
    }

    public static boolean isFeedbackEnabled() {
        return current.has("isFeedbackEnabled");
    }

    public static boolean isFinancialInboundEnabled() {
        return current.has("isFinancialInboundEnabled");
    }

    public static boolean isFullVersion() {
        return current.has("isFullVersion");
    }

    public static boolean isFxPrecisionDisabled() {
        return current.has("isFxPrecisionDisabled");
    }

    public static boolean isGlobal() {
        return current.has("isGlobal");
    }

    public static boolean isGlobalSearch() {
        return current.has("isGlobalSearch");
    }

    public static boolean isGlobalTrader() {
        return current.has("isGlobalTrader");
    }

    public static boolean isGlobalTraderApp() {
        return current.has("isGlobalTraderApp");
    }

    public static boolean isGlobalVersion() {
        return current.has("isGlobalVersion");
    }

    public static boolean isGt() {
        return current.has("isGt");
    }

    public static boolean isHsbc() {
        return current.has("isHsbc");
    }

    public static boolean isHsbcBuild() {
        return current.has("isHsbcBuild");
    }

    public static boolean isIbKey() {
        return current.has("isIbKey");
    }

    public static boolean isIbKeyEnabled() {
        return current.has("isIbKeyEnabled");
    }

    public static boolean isIbKeyMigrateAllowed() {
        return current.has("isIbKeyMigrateAllowed");
    }

    public static boolean isIdleInfoSupported() {
        return current.has("isIdleInfoSupported");
    }

    public static boolean isImpact() {
        return current.has("isImpact");
    }

    public static boolean isImpactApp() {
        return current.has("isImpactApp");
    }

    public static boolean isImpactBuild() {
        return current.has("isImpactBuild");
    }

    public static boolean isImpactEnabled() {
        return current.has("isImpactEnabled");
    }

    public static boolean isImpactMode() {
        return current.has("isImpactMode");
    }

    public static boolean isImpactOnly() {
        return current.has("isImpactOnly");
    }

    public static boolean isImpactWelcomeEnabled() {
        return current.has("isImpactWelcomeEnabled");
    }

    public static boolean isInvestedSummaryEnabled() {
        return current.has("isInvestedSummaryEnabled");
    }

    public static boolean isLargeText() {
        return current.has("isLargeText");
    }

    public static boolean isLearnMoreLinkHidden() {
        return current.has("isLearnMoreLinkHidden");
    }

    public static boolean isLegacyMenuEnabled() {
        return current.has("isLegacyMenuEnabled");
    }

    public static boolean isLegacyNavSupported() {
        return current.has("isLegacyNavSupported");
    }

    public static boolean isLegacyTheme() {
        return current.has("isLegacyTheme");
    }

    public static boolean isLoginFlowEnabled() {
        return current.has("isLoginFlowEnabled");
    }

    public static boolean isMessageCenterEnabled() {
        return current.has("isMessageCenterEnabled");
    }

    public static boolean isMfaSupported() {
        return current.has("isMfaSupported");
    }

    public static boolean isMfundExchangeAlwaysAllowed() {
        return current.has("isMfundExchangeAlwaysAllowed");
    }

    public static boolean isMfundExchangeSupported() {
        return current.has("isMfundExchangeSupported");
    }

    public static boolean isMultiAccountEnabled() {
        return current.has("isMultiAccountEnabled");
    }

    public static boolean isNewCancelDialogEnabled() {
        return current.has("isNewCancelDialogEnabled");
    }

    public static boolean isNewDialogEnabled() {
        return current.has("isNewDialogEnabled");
    }

    public static boolean isNewMenuEnabled() {
        return current.has("isNewMenuEnabled");
    }

    public static boolean isOauthDhEnabled() {
        return current.has("isOauthDhEnabled");
    }

    public static boolean isPageConfigEnabled() {
        return current.has("isPageConfigEnabled");
    }

    public static boolean isPaperLogonDisabled() {
        return current.has("isPaperLogonDisabled");
    }

    public static boolean isPartnerBuild() {
        return current.has("isPartnerBuild");
    }

    public static boolean isPreferencesMigrationAllowed() {
        return current.has("isPreferencesMigrationAllowed");
    }

    public static boolean isProfitAdvisorEnabled() {
        return current.has("isProfitAdvisorEnabled");
    }

    public static boolean isQuoteListDefault() {
        return current.has("isQuoteListDefault");
    }

    public static boolean isReadOnlyMode() {
        return current.has("isReadOnlyMode");
    }

    public static boolean isReadOnlySession() {
        return current.has("isReadOnlySession");
    }

    public static boolean isRestricted() {
        return current.has("isRestricted");
    }

    public static boolean isRestrictedAccount() {
        return current.has("isRestrictedAccount");
    }

    public static boolean isSIdEnableUserAllowed(Object platformAccessor) {
        return current.has("isSIdEnableUserAllowed");
    }

    public static boolean isSIdEnableUserAllowedFromMenu(Object platformAccessor) {
        return current.has("isSIdEnableUserAllowedFromMenu");
    }

    /** On until the server's flags arrive: the app's start stores it as the switch's first value. */
    public static boolean isSaveUsernameDefault() {
        // Before any apply, or after reset, this is true; once the flags load, it is true only if
        // the server listed "isSaveUsernameDefault". A new Flag is built on each call, and it
        // holds nothing besides the name.
        return new Flag("isSaveUsernameDefault").isEnabled(true);
    }

    public static boolean isSecondFactorAllowed() {
        return current.has("isSecondFactorAllowed");
    }

    public static boolean isSignUpAllowed() {
        return current.has("isSignUpAllowed");
    }

    public static boolean isSimulated() {
        return current.has("isSimulated");
    }

    public static boolean isSmsToKeyEnabled() {
        return current.has("isSmsToKeyEnabled");
    }

    public static boolean isSsoAvailable() {
        return current.has("isSsoAvailable");
    }

    public static boolean isSsoDisabled() {
        return current.has("isSsoDisabled");
    }

    public static boolean isStartupHandled() {
        return current.has("isStartupHandled");
    }

    public static boolean isStartupServiceEnabled() {
        return current.has("isStartupServiceEnabled");
    }

    public static boolean isSwapAllowed() {
        return current.has("isSwapAllowed");
    }

    public static boolean isTabletLayoutEnabled() {
        return current.has("isTabletLayoutEnabled");
    }

    public static boolean isTabletMode() {
        return current.has("isTabletMode");
    }

    public static boolean isTradingUnrestricted() {
        return current.has("isTradingUnrestricted");
    }

    public static boolean isTradingViewChartEnabled() {
        return current.has("isTradingViewChartEnabled");
    }

    public static boolean isWebLoginDisabled() {
        return current.has("isWebLoginDisabled");
    }

    public static boolean isZenithAuthEnabled() {
        return current.has("isZenithAuthEnabled");
    }

    public static boolean sellOverlaySuppressed() {
        return current.has("sellOverlaySuppressed");
    }

    public static boolean specialTypesEnabled() {
        return current.has("specialTypesEnabled");
    }

    public static boolean supportsLiveFilter() {
        return current.has("supportsLiveFilter");
    }

    public static boolean supportsSsoAction() {
        return current.has("supportsSsoAction");
    }

    public static boolean upgradeHintsEnabled() {
        return current.has("upgradeHintsEnabled");
    }

    public static boolean useAccentColor() {
        return current.has("useAccentColor");
    }

    public static boolean useDailyPeriod() {
        return current.has("useDailyPeriod");
    }

    public static boolean useIbKeyIcon() {
        return current.has("useIbKeyIcon");
    }

    public static boolean useLanguageSelection() {
        return current.has("useLanguageSelection");
    }

    public static boolean useStatusIcons() {
        return current.has("useStatusIcons");
    }

    public static boolean useTransactionFeesTooltip() {
        return current.has("useTransactionFeesTooltip");
    }

    public static boolean useZenith() {
        return current.has("useZenith");
    }

    /**
     * The instance accessors from here read this holder's own set, not current, so they answer for
     * the holder they are called on. Their flag text is again the method's name.
     */
    public boolean allowsFeedback() {
        return has("allowsFeedback");
    }

    public boolean allowsRoll() {
        return has("allowsRoll");
    }

    public boolean buildRecordByCode() {
        return has("buildRecordByCode");
    }

    public boolean checkRecordPermission() {
        return has("checkRecordPermission");
    }

    public boolean connected() {
        return has("connected");
    }

    public boolean enabled() {
        return has("enabled");
    }

    public boolean hasAccountStructure() {
        return has("hasAccountStructure");
    }

    public boolean hasKeyDisclaimer() {
        return has("hasKeyDisclaimer");
    }

    public boolean hidesPnl() {
        return has("hidesPnl");
    }

    public boolean isAccountPermitted() {
        return has("isAccountPermitted");
    }

    public boolean isActive() {
        return has("isActive");
    }

    public boolean isAllocationEnabled() {
        return has("isAllocationEnabled");
    }

    public boolean isAllowed() {
        return has("isAllowed");
    }

    public boolean isAppContext() {
        return has("isAppContext");
    }

    /** A production (not paper, not demo) account (flag "prodAccount"). */
    public boolean isProdAccount() {
        return has("prodAccount");
    }

    /** The account waits for approval (flag "pendingApproval"). */
    public boolean isPendingApproval() {
        return has("pendingApproval");
    }

    public boolean isApplicant() {
        return has("isApplicant");
    }

    public boolean isAutoReconnectDisabled() {
        return has("isAutoReconnectDisabled");
    }

    public boolean isCompanySearchEnabled() {
        return has("isCompanySearchEnabled");
    }

    public boolean isDeliveryIntentEnabled() {
        return has("isDeliveryIntentEnabled");
    }

    public boolean isEventContractWebAppEnabled() {
        return has("isEventContractWebAppEnabled");
    }

    public boolean isExtendedFieldsEnabled() {
        return has("isExtendedFieldsEnabled");
    }

    public boolean isFxPreciseOrdersEnabled() {
        return has("isFxPreciseOrdersEnabled");
    }

    public boolean isFxPrecisionEnabled() {
        return has("isFxPrecisionEnabled");
    }

    public boolean isKeyRequired() {
        return has("isKeyRequired");
    }

    public boolean isLite() {
        return has("isLite");
    }

    public boolean isOrderDefaultsReset() {
        return has("isOrderDefaultsReset");
    }

    public boolean isPortfolioColumnsEnabled() {
        return has("isPortfolioColumnsEnabled");
    }

    public boolean isPortfolioMode() {
        return has("isPortfolioMode");
    }

    public boolean isPositionValueBaseCurrencyEnabled() {
        return has("isPositionValueBaseCurrencyEnabled");
    }

    public boolean isPostOrderStatusEnabled() {
        return has("isPostOrderStatusEnabled");
    }

    public boolean isPostTradeWebApp() {
        return has("isPostTradeWebApp");
    }

    public boolean isProdApproved() {
        return has("isProdApproved");
    }

    public boolean isRestoreAllowed() {
        return has("isRestoreAllowed");
    }

    public boolean isSevenDaysSupported() {
        return has("isSevenDaysSupported");
    }

    public boolean isSupported() {
        return has("isSupported");
    }

    public boolean isTradesExtended() {
        return has("isTradesExtended");
    }

    public boolean isTradingSettingsEnabled() {
        return has("isTradingSettingsEnabled");
    }

    public boolean isTypeAheadEnabled() {
        return has("isTypeAheadEnabled");
    }

    public boolean isUserAllowed() {
        return has("isUserAllowed");
    }

    public boolean linkEnabled() {
        return has("linkEnabled");
    }

    public boolean optionExerciseEnabled() {
        return has("optionExerciseEnabled");
    }

    public boolean optionOrdersEnabled() {
        return has("optionOrdersEnabled");
    }

    public boolean partitionFlagsEnabled() {
        return has("partitionFlagsEnabled");
    }

    public boolean partitionsEnabled() {
        return has("partitionsEnabled");
    }

    public boolean restrictFutures() {
        return has("restrictFutures");
    }

    public boolean showExchangeCodes() {
        return has("showExchangeCodes");
    }

    public boolean stockFeatureEnabled() {
        return has("stockFeatureEnabled");
    }

    public boolean supportsMultiAccount() {
        return has("supportsMultiAccount");
    }

    public boolean allowCloud() {
        return has("allowCloud");
    }

    public boolean isEmailVerified() {
        return has("isEmailVerified");
    }

    public boolean isFyiAllowed() {
        return has("isFyiAllowed");
    }

    public boolean allowsLiteProIcon() {
        return has("allowsLiteProIcon");
    }

    public boolean isLiteUser() {
        return has("isLiteUser");
    }

    public boolean isSingleAccount() {
        return has("isSingleAccount");
    }

    /** Mobile authentication redirects: the contract search hands a highlighted (redirect) row back instead of opening it. */
    public boolean redirectMobileAuth() {
        return has("redirectMobileAuth");
    }

    /** The quote service asks for a PIN: a redirect refreshes the search subscription instead of leaving the screen. */
    public boolean getQuoteService() {
        // Unlike most accessors here, the flag text drops the "get" prefix: the server must send
        // "quoteService".
        return has("quoteService");
    }

    public boolean isCalendarEnabled() {
        return has("isCalendarEnabled");
    }

    public boolean isPortfolioEnabled() {
        return has("isPortfolioEnabled");
    }

    public boolean isTradeEnabled() {
        return has("isTradeEnabled");
    }

    public boolean isChartEnabled() {
        return has("isChartEnabled");
    }

    public boolean isSha1Allowed() {
        return has("isSha1Allowed");
    }

    /** The session's second factor can no longer be used (its token or key access ended): log out. */
    public void logout() {
        // Goes to the Control singleton with TOKEN_INVALID, whichever holder this is called on;
        // this holder's flags and state are not changed here.
        Control.getInstance().logout(LogoutReason.TOKEN_INVALID);
    }


    /** The session has a single account (no account choosing). */
    public boolean isSingleAccountMode() {
        // Reads the same "isSingleAccount" flag as isSingleAccount.
        return isSingleAccount();
    }
}
