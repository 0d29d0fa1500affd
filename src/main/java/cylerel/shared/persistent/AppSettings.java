/*
 * Routes every settings call through one shared handle to whichever user's settings are current.
 * INSTANCE is a dynamic proxy: on each call it asks Current.source for the present AppSettings and
 * forwards the call to it by reflection. When the supplier gives null, it returns a zero or null
 * value matching the method's return type instead. Code can keep INSTANCE for the whole process
 * while the supplier behind it is swapped, but Current.source must be assigned before calls reach
 * real settings. The methods below form the contract that both the proxy and the real settings
 * implement.
 */
package cylerel.shared.persistent;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * The signed-in user's settings (implemented by UserPersistentStorage).
 * {@link #INSTANCE} always stands for the current user's settings: each call goes to the
 * settings that {@link Current#source} supplies, and answers false/0/null while there is none.
 */
public interface AppSettings {

    /** Supplies the current user's settings (null while no user storage exists). */
    final class Current {
        /**
         * The proxy reads this on every call, so assigning a new supplier switches all later calls
         * to other settings. Holders of INSTANCE do not need to change. Being volatile, a supplier
         * assigned on one thread is seen by calls made on any other. The initial supplier returns
         * null, so until it is replaced every call gets the default answer.
         */
        public static volatile Supplier<AppSettings> source = () -> null;

        /**
         * This is only a holder for the supplier and the default helper, so it is never created.
         */
        private Current() {
        }

        /**
         * Picks the answer for a call made while there are no settings. Each primitive return type
         * gets its zero (boolean gives false, int 0, long 0L, float 0f, double 0d), and every
         * other type gets null. That covers void setters, which return void.class and so null,
         * which the proxy ignores. It also covers boxed types: getLastLoginTime returns Long, not
         * long, so it gets null rather than 0.
         */
        static Object defaultValue(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            if (type == double.class) return 0d;
            return null;
        }
    }

    /**
     * As an interface field this is implicitly public, static and final, and it is built once when
     * the interface loads. The handler below serves every method of the interface, so adding a
     * method here needs no change to the proxy.
     */
    AppSettings INSTANCE = (AppSettings) Proxy.newProxyInstance(AppSettings.class.getClassLoader(),
            new Class<?>[]{AppSettings.class}, (proxy, method, args) -> {
                // equals, hashCode and toString are handled on the proxy itself, not forwarded. So
                // INSTANCE equals only itself and hashes by identity no matter which settings are
                // current, and it prints as a fixed name.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "AppSettings.INSTANCE";
                }
                // The supplier is asked afresh on each call rather than cached. Two calls in a row
                // may therefore reach different users' settings if the supplier changes between
                // them.
                AppSettings target = Current.source.get();
                // With no current settings, nothing is forwarded. A setter call is dropped
                // silently, and a getter answers the type default (for example isLoggedIn gives
                // false and getRetryCount gives 0).
                if (target == null) {
                    return Current.defaultValue(method.getReturnType());
                }
                try {
                    // Dispatches the interface method to the real settings object with the
                    // caller's arguments unchanged, returning its result as is.
                    return method.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Reflection wraps whatever the implementation throws. Rethrowing the cause
                    // lets the caller see the implementation's own exception rather than a wrapper
                    // around it.
                    throw e.getCause();
                }
            });

    /**
     * Like every setter here, this reaches storage only while Current.source supplies settings;
     * otherwise it has no effect.
     */
    void setAutoStart(boolean autoStart);
    boolean isAutoStart();
    void setLastUser(String lastUser);
    List getRecentList();
    void setShowBanner(boolean show);
    boolean isInitialized();
    void clearSession();
    String getToken();
    boolean isDemoMode();
    void setExtraParams(Map rowParams);
    boolean isSecure();
    void setHost(String strHost);
    boolean isDirty();
    void resetDefaults();
    void setCompact(boolean compact);
    boolean isLoggedIn();
    void setDebug(boolean isDebug);
    void setNotify(boolean notify);
    void setRegion(String region);
    void setLastSync(long stamp);
    void setFavorites(LinkedHashSet desc);
    boolean isReadOnly();
    void setJsonConfig(JSONObject obj);
    int getRetryCount();
    void setSoundEnabled(boolean enableSound);
    void setAlerts(boolean simplify);
    boolean isExpired();
    void setTimestamp(long value);
    boolean isOffline();
    String getVersionName();
    void setActivityClass(Class cls);
    JSONObject getJsonConfig();
    void onStartup();
    Map getParamsFor(String screenName);
    void setVibrate(boolean vibrate);
    void setOptionsToolsOpened(boolean value);
    void setPrivacyModeSnackbarMuted(boolean value);
    void clearCaches();
    void setChartZoom(float zoom);
    boolean isRecurringTransactions();
    boolean isDemoAllowed();
    void setWatchlistReservedIdsImported(boolean value);
    void setCcpCloudMigrateDone(boolean value);
    Class getHomeActivityClass();
    void setRememberMe(boolean value);
    boolean isFirstRun();
    boolean isTablet();
    boolean isPremium();
    LinkedHashSet getHistory();
    void clearCache();
    void clearAll();
    String getUserName();
    void setAnimations(boolean animate);
    /**
     * The return type is boxed, so with no current settings the proxy answers null, not 0. Callers
     * must handle null before unboxing.
     */
    Long getLastLoginTime();
    void setSecret(String sec);
    void logout();
    void save();
    void load();
    void setCountry(String country);
    long getCacheSize();
    String getPassword();
    Map getSettingsMap();
    void setEmail(String email);
    void setCredentials(String portalStr, String credentials);
    void setFontSize(int fontSize);
    String getSessionId();
    void setLastError(String value);
    String resolveKey(String marketRuleName);
    String getLastError();
    void reset();
    void setCompactMode(boolean compact);
    boolean isChanged();
    boolean isCancelledOrdersShown();
    boolean isCustom();
    boolean isMaintenance();
    String getCurrency();
    void setAutoRefresh(boolean show);
    boolean isAutoRefresh();
    void setPreferredLang(String lang);
    String getPreferredLang();
    void setConfirmExit(boolean confirmExit);
    boolean isConfirmExit();
    void setParam(String params, Map data);
    boolean isFilterStale();
    Map getTradeFilters();
    void setTradingPermissionOptionsTapped(boolean value);
    boolean isTradingPermissionOptionsTapped();
    boolean isCompactMode();
    boolean isPricePanelExpanded();
    void setPricePanelExpanded(boolean value);
    boolean isScannerMessageSeen();
    void setScannerMessageSeen(boolean value);
    void savePages(List pages, Runnable runnable);
    void setHasOptionPermission(boolean value);
    boolean hasOptionPermission();
    boolean isPushNotificationsEnabled();
    void setPushNotificationsEnabled(boolean value);
    void setActivityExtra(String extra);
    String getActivityExtra();
    String getCloudScanners();
    void setCloudScanners(String scanners);
    void setQuotePageIndex(int index);
    int getQuotePageIndex();
    boolean isIbBotEnabled();
    Map getCdSectionParams();
    void setOrdAnyMdSeen(boolean value);
    boolean isOrdAnyMdSeen();
    boolean isFeedbackTooltipShown();
    void setFeedbackTooltipShown(boolean value);
    boolean bottomMenuHasTransactions();
    void setBottomMenuHasTransactions(boolean value);
    /**
     * With no current settings this returns null, not an empty stream.
     */
    Stream<android.util.Pair<String, Boolean>> getPortfolioPages();
    void setPortfolioPages(Stream<android.util.Pair<String, Boolean>> pages);
    String getTooltips();
    void setTradeLaunchpadWatchlist(String watchlist);
    String getTradeLaunchpadWatchlist();
    void setWatchlistImportShown(boolean value);
    boolean isWatchlistImportShown();
    void storeDefaultParams(Map params);
    void storeAllParams(Map params);
    void setLastTradeSortId(String id);
    String getLastTradeSortId();
    String getLastUser();
    void setRecentList(List list);
    LinkedHashSet getHiddenSections();
    void setHiddenSections(LinkedHashSet sections);
    String getSecret();
    boolean isCcpCloudMigrateDone();
    boolean isSaveWatchlistToCloud();
    void setSaveWatchlistToCloud(boolean value);
    /**
     * With no current settings this gives 0f.
     */
    float getChartZoom();
    void setDisplayCashRows(boolean value);
    boolean isDisplayCashRows();
    void setPaperUserLoggedInAsApplicant(boolean value);
    void saveMessages();
    void clearQuotesDirty();
    long getLastShownLoginMessages();
    void setLastShownLoginMessages(long time);
    boolean isRecurringInvestment();
    int getBottomMenuHintCounter();
    void setBottomMenuHintCounter(int counter);
    void setAllowAutoDelayed(boolean value);
    long getLastSync();
    String getGcmRegistrationId();
    String getAllocationGroupsExpandState();
    void setAllocationGroupsExpandState(String state);
    void setVersionName(String state);
    String getRegion();
    boolean isWatchlistReservedIdsImported();
    long getTimestamp();
    void setScannerFilter(String name, String filter);
    boolean isBottomMenuEdited();
    void setBottomMenuEdited(boolean value);
    void setInitialized();
    String getWatchlistMigrateSource();
    Class getActivityClass();
    void setBottomHelpPopupShown(boolean value);
    boolean isBottomHelpPopupShown();
    void setHomeActivityClass(Class cls);
    String getEmail();
    boolean isDemoSetting();
    int getFontSize();
    void setCacheSize(long time);
    boolean isPaperAccountNoLongerPreviewAccepted();
    void setPaperAccountNoLongerPreviewAccepted(boolean value);
    void saveLayouts();
    void saveQuotePagesIfChanged(Runnable runnable);
    void setCurrency(String filterId);
    void setLandscape(boolean landscape);
    void setTooltips(String value);
    void setTradeActionsExpanded(boolean value);
    void setServerName(String name);
    void setPortfolioRibbonOpened(boolean value);
    void setDemoSetting(boolean value);
    /**
     * The boolean argument is passed through to the current settings unchanged. With no current
     * settings the answer is false whatever the argument.
     */
    boolean isQuotesDirty(boolean returnStale);

    boolean autoLoginEnabled();
    boolean dsaEnabled();
    boolean forceColumnsReload();
    void setForceColumnsReload(boolean value);
    String lastUserName();
    void setUseSsl(boolean value);
    /** The server address to use for the host:port, with the SSL setting applied. */
    String sslHostPort(String hostPort);
    int bingoShownCount();
    void setBingoShownCount(int count);
    long lastUpgradeCheck();
    void setLastUpgradeCheck(long time);
    String getAppVersion();
    String getDefaultAccountId();
    Map getOptions();
    tb.MessageQueue getTheme();
    void refresh();
    String getUrl();
    boolean isAuthenticated();
    boolean isOpenAtLogin();
    boolean isOpenInRoot();
    boolean isRegistered();
    void setWatchlist(boolean value);
    void setAutoConnect(boolean value);
    void setPrivacyModeApplied(boolean value);
    void setSyncInterval(long time);
    boolean isWifiOnlyEnabled();
    void setLoggedIn(boolean value);
    boolean hasSeenApprovedTag();
    void setSeenApprovedTag(boolean value);
    void setApplicant(boolean value);
    boolean isDelayedDataAutoAccept();
    void setWatchlistImportFromLibrary(boolean value);
    boolean isApprovalNoticeShown();
    boolean isFyiEnabled();
    boolean isPushEnabled();
    tb.MessageQueue getMessageQueue();
    utils.QuotePageList getQuotePages();
    void setLayout(bulletin.BulletinId bulletinId);
    bulletin.BulletinId getLastReadBulletin();
    conid.ConidKey getConidKey(String key);
    boolean homepagePreloadDisabled();
    void putRecord(String key, records.StoredRecord object);
    records.StoredRecord getRecord(String key);
    boolean hasAccount(app.contract.SecType secType);
    void setAccountFlag(app.contract.SecType accountType, boolean value);
    /**
     * With no current settings this gives null, as for every object-returning method here.
     */
    PreferenceStore getPrefs();
}
