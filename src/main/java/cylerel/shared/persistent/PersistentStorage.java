/*
 * Declares the contract for app-wide persisted settings and session state on top of BaseStorage.
 * It covers boolean preference flags with setters and is-getters, user and credential values,
 * server and URL strings, keyed records and maps, and a JSON configuration. It also covers
 * lifecycle operations such as load, save, reset, refresh, logout and the clear methods. Only
 * signatures are given here, so how values are stored, whether changes need save, and which
 * setters affect isDirty or hasPendingChanges are left to implementations.
 */
package cylerel.shared.persistent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import control.Record;
import org.json.JSONObject;
import tb.MessageQueue;
import app.contract.SecType;
import bulletin.BulletinId;

public interface PersistentStorage extends BaseStorage {
   void setAutoStart(boolean autoStart);

   boolean isAutoStart();

   void setLastUser(String user);

   void setShowBanner(boolean show);

   void clearSession();

   String getToken();

   boolean isDemoMode();

   void setExtraParams(Map params);

   boolean hasAccount(SecType secType);

   boolean isSecure();

   void setHost(String host);

   boolean isDirty();

   void resetDefaults();

   void setCompact(boolean compact);

   boolean isLoggedIn();

   void setDebug(boolean debug);

   void setNotify(boolean notify);

   /**
    * Records are written and read by string key through putRecord and getRecord.
    */
   void putRecord(String key, Record record);

   void setRegion(String region);

   void setLastSync(long time);

   /**
    * LinkedHashSet keeps insertion order and holds no duplicates, so favorites keep the order they
    * were added in.
    */
   void setFavorites(LinkedHashSet favorites);

   boolean isReadOnly();

   List getRecentList();

   void setSoundEnabled(boolean enabled);

   void setTimestamp(long timestamp);

   boolean isOffline();

   String getVersionName();

   /**
    * Takes a Class object rather than an instance. getHomeActivityClass and getInitialActivity
    * also return Class.
    */
   void setActivityClass(Class activityClass);

   /**
    * getJsonConfig returns an org.json JSONObject, and mergeJson takes one of the same type.
    */
   JSONObject getJsonConfig();

   void onStartup();

   Map getParamsFor(String key);

   void setVibrate(boolean vibrate);

   void setTrackUsage(boolean track);

   boolean isExpired();

   void setShowHints(boolean show);

   void setAutoRefresh(boolean autoRefresh);

   void setPreferredLang(String lang);

   void setConfirmExit(boolean confirm);

   void clearAll();

   void setFontScale(float scale);

   boolean isSyncing();

   void setLandscape(boolean landscape);

   void setServerName(String name);

   String resolveKey(String key);

   String getLastError();

   void reset();

   void setCompactMode(boolean compact);

   void setLayout(BulletinId layout);

   MessageQueue getTheme();

   void setSyncEnabled(boolean enabled);

   boolean isWifiOnlyEnabled();

   void setKeepScreenOn(boolean keepOn);

   Class getHomeActivityClass();

   void setAccountFlag(SecType secType, boolean flag);

   void setRememberMe(boolean remember);

   boolean isFirstRun();

   boolean isTablet();

   boolean isPremium();

   LinkedHashSet getHistory();

   void clearCache();

   String getUserName();

   void setAnimations(boolean enabled);

   /**
    * The boxed Long return type lets an implementation report a missing login time as null, unlike
    * the primitive long getters.
    */
   Long getLastLoginTime();

   void setSecret(String secret);

   void logout();

   void save();

   int getRetryCount();

   void load();

   void setCountry(String country);

   void setAlerts(boolean enabled);

   long getCacheSize();

   String getPassword();

   Map getSettingsMap();

   void setEmail(String email);

   void setCredentials(String user, String password);

   void setFontSize(int size);

   String getSessionId();

   void setAccountId(String accountId);

   boolean isRegistered();

   Map getProperties();

   void setDarkMode(boolean dark);

   boolean isCompactView();

   boolean isHighContrast();

   boolean isAutoUpdate();

   String getLabel();

   void setRotationLocked(boolean locked);

   boolean isAuthenticated();

   void setPin(String pin);

   String getDescriptor();

   String getDisplayName();

   boolean isGatewayMode();

   void setShowGrid(boolean show);

   Map getOptions();

   void setShowTips(boolean show);

   boolean isOpenAtLogin();

   boolean isIntegrated();

   boolean isEnabled();

   /**
    * A Java Stream can be traversed only once, so each returned stream serves a single pass.
    * setEntries takes a Stream as well.
    */
   Stream getEntriesStream();

   boolean isLocked();

   String getServerUrl();

   void setTimeZone(String timeZone);

   void setVerbose(boolean verbose);

   void setOverrides(Map overrides);

   void setMarket(String market);

   String getAppVersion();

   void setShowTooltips(boolean show);

   Record getRecord(String key);

   void setLocale(String locale);

   void setOrder(List order);

   boolean isNightly();

   LinkedHashSet getSelectedSet();

   String getLoginUrl();

   boolean isSandbox();

   void mergeJson(JSONObject json);

   boolean isMigrated();

   /**
    * Scale is a float here, as in setFontScale, while setFontSize takes an int.
    */
   float getScale();

   void setShowWelcome(boolean show);

   void setAutoSave(boolean autoSave);

   boolean isOptedIn();

   void refresh();

   void ensureDefaults();

   void setWatchlist(boolean watchlist);

   BulletinId getLayoutEntry();

   long getLastUpdate();

   void setUseProxy(boolean useProxy);

   boolean isTrialMode();

   int getRetries();

   void setDebugLog(boolean enabled);

   /**
    * Two timeout views exist: getTimeoutMillis returns a long and getTimeout returns an int, and
    * the interface does not state the unit of the int.
    */
   long getTimeoutMillis();

   String getUrl();

   String getSecretKey();

   String getDescription();

   void setAutoConnect(boolean autoConnect);

   boolean isFirstLaunch();

   long getCreatedTime();

   /**
    * putValue and removeKey work on single string keys. The raw Map and List types used throughout
    * leave element types unchecked at compile time.
    */
   void putValue(String key, String value);

   void removeKey(String key);

   boolean isVisible();

   void setHistoryEntries(LinkedHashSet entries);

   void setParams(Map params);

   void setSecureMode(boolean secure);

   boolean hasPendingChanges();

   String getSubtitle();

   void setBeta(boolean beta);

   void setMessage(String message);

   void setRealtime(boolean realtime);

   Class getInitialActivity();

   void setNightMode(boolean night);

   void setHomeActivity(Class activityClass);

   void setRetryLimit(int limit);

   boolean isRemembered();

   String getLanguage();

   boolean isConnected();

   int getTimeout();

   void setSyncInterval(long interval);

   void setEntries(Stream entries);

   boolean isActive();

   String getTitle();

   boolean isEnterprise();

   String getDeviceId();

   void setKeepLoggedIn(boolean keep);

   boolean isAvailable();

   void setAppName(String name);

   /**
    * Takes a boolean and returns a boolean, and the signature alone does not fix how the two
    * relate.
    */
   boolean checkFeature(boolean flag);

   void setStrictMode(boolean strict);

   /**
    * Pairs a string key with a whole raw Map, unlike putValue, which stores a single string.
    */
   void storeMap(String key, Map map);

   void setEnabledOption(boolean enabled);

   void setAccountType(String type);

   void setLastSeen(long time);

   boolean isChanged();

   boolean isCustom();

   boolean isMaintenance();

   String getCurrency();
}
