/*
 * Keeps one user's settings and watchlist pages in a per-user PreferenceStore and exposes them
 * through AppSettings, mostly as one-line reads and writes of named keys. initStorage builds the
 * single static instance for a login. The constructor loads the quote pages, last read bulletin,
 * table layouts, message and navigation queues, intro and section storage, search filter and
 * screen params from that store. Several getter and setter pairs share a key under different
 * method names. Saving watchlists copies the pages, hands changed and removed ones to
 * WatchlistToCcpStorageMgr, then writes the JSON and swaps the in-memory list on
 * BackgroundExecutor.
 */
package cylerel.shared.persistent;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import bulletin.BulletinId;
import ccpcloud.CloudPage;
import quotes.ChainRequest;
import app.contract.ConidExchange;
import app.contract.SecType;
import control.Control;
import cylerel.activity.exercise.OptionFilter;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.app.BackgroundExecutor;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.CounterMgr;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.util.BaseUIUtil;
import app.intro.IntroStorage;
import conid.ConidKey;
import tb.MessageQueue;
import messages.QueueItem;
import records.RecordSerializer;
import records.StoredRecord;
import utils.ClientIdentity;
import utils.FeaturesHelper;
import utils.LogUtils;
import utils.QuotePageList;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import trades.TradeSortMethod;

public class UserPersistentStorage extends BasePersistentStorage implements AppSettings {

	/**
	 * Null until initStorage runs with a non-empty login, and null again after resetInstance;
	 * getInstance and getSettings can return null, while requireInstance throws instead.
	 */
	public static UserPersistentStorage instance;
	static {
		// Registers a supplier rather than a fixed object, so AppSettings.Current resolves to
		// whichever instance is current when it is read, including null between users.
		AppSettings.Current.source = UserPersistentStorage::getInstance;
	}

	/**
	 * Device-local keys, such as the push registration entries and the cloud-save switch;
	 * settingsKeys rejects them.
	 */
	public static Set nonCloudKeys = new HashSet<>(Arrays.asList(new String[]{"initialized", "BULLETINS", "LAST_READ_BULLETIN_ID",
			"TIME_ZONE", "LAST_ACTIVE_ACTIVITY", "layouts", "gcm_registration_id", "gcm_registration_version",
			"save_watchlist_to_cloud"}));
	/**
	 * Watchlist keys; settingsKeys rejects them, and clearAll removes "quotes" and
	 * "quote_page_index" among them.
	 */
	public static Set quotePageKeys = new HashSet<>(Arrays.asList(new String[]{"quote_page_index", "quotes", "prev_imported_pages",
			"ccp_cloud_migrate_done", "ccp_scanners_cloud_migrate_done"}));

	/**
	 * The user's settings as a paper login takes them over from the live one: every key except the
	 * watchlists (quotePageKeys) and the device's own entries (nonCloudKeys). Only contains() is used.
	 */
	public static final Set settingsKeys = new java.util.AbstractSet<Object>() {
		// Example: "quotes" gives false (watchlist key), "initialized" gives false (device key),
		// "CHART_ZOOM" gives true, and null gives false.
		@Override
		public boolean contains(Object key) {
			return key != null && !quotePageKeys.contains(key) && !nonCloudKeys.contains(key);
		}

		@Override
		public java.util.Iterator<Object> iterator() {
			// AbstractSet builds toString, isEmpty, equals and hashCode on iterator or size, so
			// those throw as well; treat the set as a predicate only.
			throw new UnsupportedOperationException("settingsKeys is a key filter");
		}

		@Override
		public int size() {
			throw new UnsupportedOperationException("settingsKeys is a key filter");
		}
	};

	/**
	 * Named by storageName(userName); every key read or written below lives in this one store.
	 */
	public final PreferenceStore prefs;
	/**
	 * Not final: saveQuotePages replaces it with a saved copy once the background write finishes,
	 * so a reference held by a caller can go stale.
	 */
	public QuotePageList quotePages = new QuotePageList();
	/**
	 * Filled lazily by getConidKey and emptied by clearCaches; a plain HashMap with no locking.
	 */
	public final Map<String, ConidKey> conidKeys = new HashMap<String, ConidKey>();
	public final IntroStorage fyiIntroStorage = new IntroStorage();
	public final CdSectionStorage cdSectionStorage = new CdSectionStorage();

	public BulletinId lastReadBulletin;
	/**
	 * Persisted under "messages" by saveMessages and reloaded by initMessages; this subclass
	 * reports MessageQueue.MESSAGES as its queue type.
	 */
	public final MessageQueue messageQueue = new MessageQueue() {
		@Override
		public MessageQueue.QueueType queueType() {
			return MessageQueue.MESSAGES;
		}
	};
	/**
	 * Loaded from "nav_expansions" at construction.
	 */
	public final MessageQueue navQueue = new MessageQueue();

	/**
	 * Filled from prefs in the constructor; setParam, storeDefaultParams and storeAllParams pass
	 * prefs so its writes reach the same store.
	 */
	public ParamsStore paramsStore = new ParamsStore();

	/**
	 * List of SecType built by initSearchFilter; hasAccount and setAccountFlag dereference it, so
	 * they assume the constructor has finished.
	 */
	public List searchFilter;

	/**
	 * prefs is assigned first because each init step reads from it; the record store is attached
	 * last, after all in-memory state is loaded.
	 */
	public UserPersistentStorage(String userName, Context ctx) {
		prefs = new PreferenceStore(storageName(userName), ctx);
		initQuotePages();
		initLastBulletin();
		LogUtils.logWithFlag("User persistent init!", true);
		initLayouts();
		initMessages();
		// Runs after initMessages, so the entry it adds joins the queue loaded from prefs and
		// saveMessages writes both.
		initNewUser();
		initNavExpansions();
		initFyiIntro();
		initSearchFilter();
		initCdSections();
		// paramsStore gets the store through getPrefs(), which returns the prefs field set above.
		paramsStore.init(this.getPrefs());
		migrateOrderFilters();
		records.RecordStore.Companion.attach(this);
	}

	/**
	 * Only for the NEW_USER upgrade state: seeds the message queue with one key and an empty value
	 * and writes the queue at once.
	 */
	private void initNewUser() {
		if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
			messageQueue.put("US_STOCKS_IN_SHARES", "");
			saveMessages();
		}
	}

	/**
	 * Clears first, so calling it again reloads instead of appending.
	 */
	private void initQuotePages() {
		quotePages.clear();
		String pagesData = prefs.getStringValue("quotes");
		LogUtils.logInfo("UserPersistentStorage.initQuotePages() content=" + pagesData);
		if (!StringUtils.isEmpty(pagesData)) {
			final List pages = PersistentWatchlist.parse(pagesData);
			LogUtils.logWithFlag("UserPersistentStorage.initQuotePages:pages=" + pages, true);
			// Caps the list at ChainRequest.maxPages; with a cap of 20 and 25 parsed pages, pages
			// 0 to 19 are kept and the rest are dropped. A null parse result leaves the list
			// empty.
			if (pages != null && pages.size() > ChainRequest.maxPages) {
				quotePages.addAll(pages.subList(0, ChainRequest.maxPages));
			} else if (pages != null) {
				quotePages.addAll(pages);
			}
			// Lets the loaded list start out clean; saveQuotePagesIfChanged tests
			// quotePages.isChanged() before deciding to save.
			quotePages.markClean();
		} else {
			LogUtils.logWithFlag("UserPersistentStorage.initQuotePages:no pages", true);
		}
	}

	public static AppSettings getSettings() {
		return instance;
	}

	/** The same as getSettings() (the option chain's name for it). */
	public static AppSettings L3() {
		return getSettings();
	}

	/**
	 * Declares the checked exception, but requireInstance raises it through rethrowUnchecked, so
	 * callers of requireInstance receive it without declaring it.
	 */
	public static AppSettings requireSettings() throws NoUserPersistentStorageException {
		return requireInstance();
	}

	/**
	 * Pair("main", true) becomes "main:true"; the first element is cast to String, so any other
	 * type throws ClassCastException.
	 */
	public static StringBuilder formatPair(Pair p) {
		return new StringBuilder().append((String) p.first).append(":").append(p.second);
	}

	/**
	 * Appends into b1 and returns b1, so reducing a stream of builders accumulates everything in
	 * the first one: "a:true" and "b:false" give "a:true,b:false".
	 */
	public static StringBuilder joinPairs(StringBuilder b1, StringBuilder b2) {
		return b1.append(",").append(b2);
	}

	/**
	 * Inverse of formatPair: "main:true" gives ("main", TRUE). Boolean.valueOf ignores case and
	 * maps any text other than "true" to false; a string without ':' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Pair parsePair(String str) {
		String[] parts = str.split(":");
		return new Pair<String, Boolean>(parts[0], Boolean.valueOf(parts[1]));
	}

	/**
	 * Copies the user's TIME_ZONE into the shared store only when the shared one is empty, so an
	 * existing shared value wins. instance must be non-null; initStorage checks this before
	 * calling.
	 */
	public static void initTimeZone() {
		PersistentStore shared = SharedPersistentStorage.getInstance();
		if( StringUtils.isEmpty( shared.getTimeZone() ) ) {
			shared.setTimeZone( instance.prefs.getStringValue( "TIME_ZONE" ) );
		}
	}

	public static class NoUserPersistentStorageException extends Exception {
	}

	/**
	 * Resets the counters and drops the instance; the user's stored preferences stay on disk for
	 * the next initStorage.
	 */
	public static void resetInstance() {
		LogUtils.logWithFlag("User persistent storage reset! " + instance, true);
		CounterMgr.reset();
		instance = null;
	}

	public static UserPersistentStorage getInstance() {
		return instance;
	}

	/**
	 * Reads instance once into a local, so a reset on another thread between the null check and
	 * the return cannot hand back null.
	 */
	public static UserPersistentStorage requireInstance() {
		try {
			final UserPersistentStorage upStored = instance;
			if (upStored == null) {
				throw new NoUserPersistentStorageException();
			}
			return upStored;
		} catch (Throwable t) {
			// rethrowUnchecked never returns normally; the throw here only satisfies the
			// language's flow rules.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * One preferences file per user, for example user "abc" maps to
	 * "cylerel.app.persistance.storage.abc".
	 */
	public static String storageName(String user) {
		return "cylerel.app.persistance.storage." + user;
	}

	public static CdSectionStorage getCdSectionStorage(final UserPersistentStorage objInst) {
		return objInst.cdSectionStorage;
	}

	public static IntroStorage getFyiIntroStorage(final UserPersistentStorage objInst) {
		return objInst.fyiIntroStorage;
	}

	public static PreferenceStore getPrefsOf(UserPersistentStorage storage) {
		return storage.prefs;
	}

	public static void setQuotePages(UserPersistentStorage storage, QuotePageList quotePages) {
		storage.quotePages = quotePages;
	}

	public static void persistQuotesFor(UserPersistentStorage storage, String pagesJson, List pages) {
		storage.persistQuotes(pagesJson, pages);
	}

	/**
	 * The separator goes only between items: three items with "|" give "a|b|c", and an empty list
	 * gives "". Each element must be a QueueItem.
	 */
	public static String joinQueueItems(List items, String separator) {

		StringBuilder sb = new StringBuilder();
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append( ( (QueueItem) iterator.next() ).serialize() );
		}
		return sb.toString();
	}

	/**
	 * A non-empty login builds a new instance and replaces any existing one (the error is only
	 * logged); an empty or null login clears it. FeaturesHelper.refresh runs in both cases.
	 */
	public static void initStorage(String login, Context ctx) {

		if (StringUtils.isNotEmpty(login)) {
			if (instance != null) {
				LogUtils.logError("User persistent storage is already initialized!");
			}

			instance = new UserPersistentStorage(login, ctx);
			LogUtils.logWithFlag("SharedPersistentStorage.init(): " + instance, true);
		} else {
			resetInstance();
		}
		if (instance != null) {
			initTimeZone();
		}
		final AppSettings settings = getSettings();
		if (instance != null) {
			// isDirty defaults to true while "userstate" is absent and stays true until reset()
			// writes false, so every initStorage before that turns simplified order entry on
			// again.
			if (instance.isDirty()) {
				if (ClientIdentity.getInstance().isDebugBuild()) {
					LogUtils.logWithFlag("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
				}
				// Writes SIMPLIFIED_ORDER_ENTRY_MODE, which isSecure reads back.
				instance.setAlerts(true);
			} else {
				if (ClientIdentity.getInstance().isDebugBuild()) {
					LogUtils.logWithFlag(String.format("UserPersistentStorage.init: \"%s\"", settings.isSecure() ? "Order Entry Simplified view" : "Order Entry Complex View" ), true);
				}
			}
		}

		FeaturesHelper.refresh();
	}

	/**
	 * Writes the key isChanged reads, default false.
	 */
	@Override
	public void setAutoStart(boolean autoStart) {
		prefs.putBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", autoStart);
	}

	/**
	 * Same key as setSoundEnabled and one of the keys migrateOrderFilters seeds; default true when
	 * absent.
	 */
	@Override
	public boolean isAutoStart() {
		return prefs.getBoolOrDefault("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", true);
	}

	/**
	 * getLastUser and getAppVersion read this value back.
	 */
	@Override
	public void setLastUser(String lastUser) {
		prefs.putString("CONTRACT_CLARIFICATION_TIME_STAMP", lastUser);
	}

	@Override
	public List getRecentList() {
		String recent = prefs.getStringValue("prev_imported_pages");
		if (StringUtils.isNotEmpty(recent)) {
			return Arrays.asList(recent.split("\ufffc"));
		}
		return null;
	}

	@Override
	public void setShowBanner(boolean show) {
		prefs.putBoolean("RECURRING_INVESTMENT", show);
	}

	/**
	 * True when either the local flag (setInitialized) or the cloud flag is set; clearAll removes
	 * both.
	 */
	@Override
	public boolean isInitialized() {
		return prefs.getBool("initialized") || isInitializedFromCloud();
	}

	/**
	 * Stores wall-clock milliseconds that getLastLoginTime returns.
	 */
	@Override
	public void clearSession() {
		prefs.putLong("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
	}

	/**
	 * Always creates a BulletinId from the stored text, so lastReadBulletin is set even for a user
	 * with no stored bulletin; setLayout later updates field and key together.
	 */
	public final void initLastBulletin() {
		String strLastBulletin = prefs.getStringValue("LAST_READ_BULLETIN_ID");
		lastReadBulletin = new BulletinId(strLastBulletin);
	}

	/**
	 * Reads the value setCountry writes.
	 */
	@Override
	public String getToken() {
		return prefs.getStringValue("QUOTE_DETAILS_TABS");
	}

	/**
	 * Reads the flag that load() sets to true; false until then.
	 */
	@Override
	public boolean isDemoMode() {
		return prefs.getBool("has_imported");
	}

	/**
	 * Updates the section params in memory, then logout() queues the serialised section storage
	 * for writing under "ORDERED_CD_SECTIONS".
	 */
	@Override
	public void setExtraParams(Map rowParams) {
		cdSectionStorage.setParams(rowParams);
		logout();
	}

	public final void initCdSections() {
		String vals = prefs.getStringValue("ORDERED_CD_SECTIONS");
		if (!StringUtils.isEmpty(vals)) {
			cdSectionStorage.load(vals);
		}
	}

	@Override
	public boolean hasAccount(SecType secType) {
		return searchFilter.contains(secType);
	}

	/**
	 * Default false; setAlerts writes this key, and initStorage sets it to true while isDirty
	 * holds.
	 */
	@Override
	public boolean isSecure() {
		return prefs.getBoolOrDefault("SIMPLIFIED_ORDER_ENTRY_MODE", false);
	}

	/**
	 * getPassword reads this key back.
	 */
	@Override
	public void setHost(String strHost) {
		prefs.putString("COUNTERS", strHost);
	}

	public final void initFyiIntro() {
		String introStorageStr = prefs.getStringValue("FYI_INTRO_STORAGE_ID_2");
		LogUtils.logInfo("UserPersistentStorage.initFYIIntro() content=" + introStorageStr);
		if (!StringUtils.isEmpty(introStorageStr)) {
			fyiIntroStorage.load(introStorageStr);
		}
	}

	/**
	 * Default true: a user whose store has no "userstate" counts as dirty until reset() runs.
	 */
	@Override
	public boolean isDirty() {
		return prefs.getBoolOrDefault("userstate", true);
	}

	/**
	 * Stores elapsedRealtime, not wall-clock time, as the quotes-dirty mark, because
	 * isStaleQuoteTime compares it against elapsedRealtime.
	 */
	@Override
	public void resetDefaults() {
		prefs.putLong("quotes_dirty", SystemClock.elapsedRealtime());
	}

	@Override
	public void setCompact(boolean compact) {
		prefs.putBoolean("RECURRING_TRANSACTIONS", compact);
	}

	/**
	 * Reads the key setPortfolioRibbonOpened writes, default false.
	 */
	@Override
	public boolean isLoggedIn() {
		return prefs.getBoolOrDefault("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
	}

	/**
	 * TableLayouts is static, so it is reset before loading; without the reset, layouts already in
	 * memory would stay when this user has none stored.
	 */
	public void initLayouts() {
		cylerel.shared.ui.table.TableLayouts.reset();
		String layoutStr = prefs.getStringValue("layouts");
		if (!StringUtils.isEmpty(layoutStr)) {
			cylerel.shared.ui.table.TableLayouts.load(layoutStr);
		}
	}

	/**
	 * isCancelledOrdersShown reads this key, defaulting to true when absent.
	 */
	@Override
	public void setDebug(boolean isDebug) {
		prefs.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", isDebug);
	}

	public final void initNavExpansions() {
		String data = prefs.getStringValue("nav_expansions");
		if (StringUtils.isNotEmpty(data)) {
			navQueue.load(data);
		}
	}

	/**
	 * isFirstRun reads this key back.
	 */
	@Override
	public void setNotify(boolean notify) {
		prefs.putBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", notify);
	}

	/**
	 * Uses the caller's key directly in the same store, so a record key equal to a settings key
	 * replaces that setting; getRecord reverses the serialisation.
	 */
	@Override
	public void putRecord(String key, StoredRecord object) {
		prefs.putString(key, RecordSerializer.serialize(object));
	}

	@Override
	public void setRegion(String region) {
		prefs.putString("BOTTOM_MENU_ID", region);
	}

	@Override
	public void setLastSync(long stamp) {
		prefs.putLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", stamp);
	}

	/**
	 * Changes only the in-memory section storage; it reaches prefs when logout() or setExtraParams
	 * runs.
	 */
	@Override
	public void setFavorites(LinkedHashSet desc) {
		cdSectionStorage.setSections(desc);
	}

	/**
	 * Default true; setLandscape writes this key.
	 */
	@Override
	public boolean isReadOnly() {
		return prefs.getBoolOrDefault("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true);
	}

	/**
	 * Null removes the key, so getJsonConfig then returns null instead of stale JSON.
	 */
	@Override
	public void setJsonConfig(JSONObject obj) {
		if (obj != null) {
			prefs.putString("AB_FEATURES_CACHE", obj.toString());
		} else {
			prefs.removeValue("AB_FEATURES_CACHE");
		}
	}

	@Override
	public int getRetryCount() {
		// The stored index is read once and then removed
		if (prefs.has("OPTION_EXERCISE_SELECTED_FILTER_INDEX")) {
			int ret = prefs.getIntValue("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
			prefs.removeValue("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
			// With a stored 3, the first call returns 3 and a second call returns -1.
			return ret;
		}
		return -1;
	}

	@Override
	public void setSoundEnabled(boolean enableSound) {
		prefs.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", enableSound);
	}

	@Override
	public void setAlerts(boolean simplify) {
		prefs.putBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", simplify);
	}

	/**
	 * getSessionId falls back to every selectable SecType when SEARCH_FILTER is absent, so a new
	 * user's filter includes all selectable types.
	 */
	public final void initSearchFilter() {
		final String filter = getSessionId();
		LogUtils.logInfo("UserPersistentStorage.initSearchFilter() content=" + filter);
		searchFilter = SecType.parseTypes(filter);
	}

	@Override
	public boolean isExpired() {
		return prefs.getBoolOrDefault("SHOWN_MIDPRICE_HELP", false);
	}

	public boolean isInitializedFromCloud() { return prefs.getBool("INITIALIZED_FROM_CLOUD"); }

	@Override
	public void setTimestamp(long value) {
		prefs.putLong("LAST_SHOWN_TOAST_PENDING_TASKS", value);
	}

	@Override
	public boolean isOffline() {
		return prefs.getBoolOrDefault("PRIVACY_MODE_SNACKBAR_MUTED", false);
	}

	@Override
	public String getVersionName() {
		return prefs.getStringValue("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
	}

	/**
	 * An empty or missing value leaves the queue as built, which initNewUser may then seed.
	 */
	public final void initMessages() {
		String vals = prefs.getStringValue("messages");
		if (StringUtils.isNotEmpty(vals)) {
			messageQueue.load(vals);
		}
	}

	/**
	 * Stores the class name; getActivityClass resolves it with Class.forName and returns null if
	 * the class no longer exists.
	 */
	@Override
	public void setActivityClass(Class cls) {
		prefs.putString("LAST_ACTIVE_FRAGMENT", cls.getName());
	}

	/**
	 * Returns null when the key is missing or empty, and also when the stored text is not valid
	 * JSON (the stack trace is printed).
	 */
	@Override
	public JSONObject getJsonConfig() {

		JSONObject obj = null;
		try {
			String val =prefs.getStringValue("AB_FEATURES_CACHE");
			if( StringUtils.isNotEmpty( val ) ) {
				obj = new JSONObject( val );
			}
		} catch (JSONException e) {
			obj = null;
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Wall-clock time of the last watchlist write; saveQuotePages calls this from its background
	 * task.
	 */
	@Override
	public void onStartup() {
		prefs.putLong("WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis());
	}

	@Override
	public Map getParamsFor(String screenName) {
		return paramsStore.getParams(screenName);
	}

	/**
	 * Copies the legacy SHOW_ALL_ORDERS value into the two per-user order keys only where the user
	 * has no value yet, so running on every construction leaves later user choices alone. Needs
	 * PersistentConfig.instance to be set.
	 */
	public final void migrateOrderFilters() {
		if(PersistentConfig.instance.has("SHOW_ALL_ORDERS")) {
			if(!prefs.has("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
				prefs.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", PersistentConfig.instance.getBool("SHOW_ALL_ORDERS"));
			}
			if(!prefs.has("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
				prefs.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", PersistentConfig.instance.getBool("SHOW_ALL_ORDERS"));
			}
		}
	}

	@Override
	public void setVibrate(boolean vibrate) {
		prefs.putBoolean("SHOWN_HOME_PAGE", vibrate);
	}

	@Override
	public void setOptionsToolsOpened(boolean value) {
		prefs.putBoolean("OPTIONS_TOOLS_OPENED", value);
	}

	@Override
	public void setPrivacyModeSnackbarMuted(boolean value) {
		prefs.putBoolean("PRIVACY_MODE_SNACKBAR_MUTED", value);
	}

	/**
	 * In memory only: the stored "quotes" text is untouched, so a new instance reloads the pages.
	 */
	@Override
	public void clearCaches() {
		conidKeys.clear();
		quotePages.clear();
	}

	@Override
	public void setChartZoom(float zoom) {
		prefs.putFloat("CHART_ZOOM", zoom);
	}

	@Override
	public boolean isRecurringTransactions() {
		return prefs.getBoolOrDefault("RECURRING_TRANSACTIONS", false);
	}

	public final void writePortfolioPages(StringBuilder pages) {
		prefs.putString("PORTFOLIO_PAGES", pages.toString());
	}

	@Override
	public boolean isDemoAllowed() {
		return true;
	}

	@Override
	public void setWatchlistReservedIdsImported(boolean value) {
		prefs.putBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", value);
	}

	@Override
	public void setCcpCloudMigrateDone(boolean value) {
		prefs.putBoolean("ccp_cloud_migrate_done", value);
	}

	/**
	 * Returns null both when nothing is stored and when the stored name matches no class.
	 */
	@Override
	public Class getHomeActivityClass() {
		final String cls = prefs.getStringValue( "LAST_ACTIVE_ACTIVITY");
		Class cc = null;
		try {
			if( ! StringUtils.isEmpty( cls ) ) {
				cc = Class.forName( cls );
			}
		} catch ( ClassNotFoundException ex) {
			LogUtils.logError( "last activity class not matched existing class name!" + cls );
			return null;
		}
		return cc;
	}

	public void loadFyiDescriptors(List fyiDesc) {
		fyiIntroStorage.loadDescriptors(fyiDesc);
	}

	/**
	 * The contains checks keep the list free of duplicates: adding a type already present or
	 * removing an absent one leaves the list as it was. The joined codes are written even when
	 * nothing changed.
	 */
	@Override
	public void setAccountFlag(SecType accountType, boolean value) {
		if (value && !searchFilter.contains(accountType)) {
			searchFilter.add(accountType);
		}
		if (!value && searchFilter.contains(accountType)) {
			searchFilter.remove(accountType);
		}
		prefs.putString("SEARCH_FILTER", SecType.joinTypeCodes(searchFilter));
	}

	@Override
	public void setRememberMe(boolean value) {
		prefs.putBoolean("SHOWN_MIDPRICE_HELP", value);
	}

	/** The user chose the new contract details screen. */
	public boolean isNewContractDetails() {
		return prefs.getBoolOrDefault("NEW_CONTRACT_DETAILS", false);
	}

	@Override
	public boolean isFirstRun() {
		return prefs.getBoolOrDefault("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
	}

	@Override
	public boolean isTablet() {
		return prefs.getBoolOrDefault("OPTIONS_TOOLS_OPENED", false);
	}

	@Override
	public boolean isPremium() {
		return prefs.getBoolOrDefault("SHOWN_HOME_PAGE", false);
	}

	@Override
	public LinkedHashSet getHistory() {
		return cdSectionStorage.getSections();
	}

	/**
	 * Key is "CD4_WEB_SECTIONS" plus portalStr, the same key setCredentials writes.
	 */
	public String getCd4WebSections(String portalStr) {
		return prefs.getStringValue("CD4_WEB_SECTIONS" + portalStr);
	}

	/**
	 * Decrements a counter that starts at 1 when absent: the first call stores 0, which makes
	 * isIbBotEnabled false, and later calls go negative.
	 */
	@Override
	public void clearCache() {
		prefs.putInt( "ibbot_userstate", prefs.getIntOrDefault( "ibbot_userstate", 1) - 1);
	}

	/**
	 * Clears the stored init flags and watchlist keys only; the in-memory quotePages list is left
	 * as is.
	 */
	@Override
	public void clearAll() {
		prefs.removeValue("INITIALIZED_FROM_CLOUD");
		prefs.removeValue("initialized");
		prefs.removeValue("quotes");
		prefs.removeValue("quote_page_index");
	}

	@Override
	public String getUserName() {
		return prefs.getStringValue("NEWS2_DEFAULT_LANGUAGE");
	}

	@Override
	public QuotePageList getQuotePages() {
		return quotePages;
	}

	@Override
	public void setAnimations(boolean animate) {
		prefs.putBoolean("HIDE_EXCHANGE_CODES", !animate);
	}

	/**
	 * Null when clearSession has never run for this user.
	 */
	@Override
	public Long getLastLoginTime() {
		if (prefs.containsKey("WEB_MSG_MUTE_TIME")) {
			return new Long(prefs.getLongValue("WEB_MSG_MUTE_TIME"));
		}
		return null;
	}

	@Override
	public void setSecret(String sec) {
		prefs.putString("USER_ACCESS_RIGHTS_DATA", sec);
	}

	/**
	 * The section storage is serialised when the background task runs, not when logout() is
	 * called, so changes made in between are written too.
	 */
	@Override
	public void logout() {
		BackgroundExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				String dataSave = getCdSectionStorage(UserPersistentStorage.this).serialize();
				getPrefsOf(UserPersistentStorage.this).putString("ORDERED_CD_SECTIONS", dataSave);
			}
		});
	}

	/**
	 * Removes the entry whose key is the given string, if present; null or empty strings are
	 * ignored by hasNonEmptyKey.
	 */
	public void persistPin(String pin) {
		if (hasNonEmptyKey(pin)) {
			prefs.removeValue(pin);
		}
	}

	/**
	 * Empties the message queue and writes the empty queue, so the cleared state survives a
	 * restart.
	 */
	@Override
	public void save() {
		messageQueue.clear();
		saveMessages();
	}

	@Override
	public void load() {
		prefs.putBoolean( "has_imported", true );
	}

	@Override
	public void setCountry(String country) {
		prefs.putString("QUOTE_DETAILS_TABS", country);
	}

	@Override
	public long getCacheSize() {
		return prefs.getLongOrDefault("LAST_FYI_RESET_TIME", 0L);
	}

	@Override
	public String getPassword() {
		return prefs.getStringValue("COUNTERS");
	}

	@Override
	public Map getSettingsMap() {
		return paramsStore.getAllParams();
	}

	/**
	 * The descriptors are updated in memory at once; the serialised storage is written later on
	 * the background executor.
	 */
	public void saveFyiIntro(List fyiDesc) {
		fyiIntroStorage.saveDescriptors(fyiDesc);
		// saving to prefs
		BackgroundExecutor.instance().execute( new Runnable() {
			@Override
			public void run() {
				String fyiData = getFyiIntroStorage( UserPersistentStorage.this ).serialize();
				LogUtils.logInfo( "Saving saveFYIIntro: " + fyiData );
				UserPersistentStorage.getPrefsOf( UserPersistentStorage.this ).putString( "FYI_INTRO_STORAGE_ID_2", fyiData );
			}
		} );
	}

	@Override
	public void setEmail(String email) {
		prefs.putString("ORDER_LAST_USED_ALLOCATION", email);
	}

	@Override
	public void setCredentials(String portalStr, String credentials) {
		prefs.putString("CD4_WEB_SECTIONS" + portalStr, credentials);
	}

	@Override
	public void setFontSize(int fontSize) {
		prefs.putInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", fontSize);
	}

	/**
	 * Only a null value falls back to every selectable type; a stored empty string is returned as
	 * it is.
	 */
	@Override
	public String getSessionId() {
		String strAccountTypeFilter = prefs.getStringValue("SEARCH_FILTER");
		if (strAccountTypeFilter == null) {
			strAccountTypeFilter = SecType.joinTypeCodes(SecType.getSelectableTypes());
		}
		return strAccountTypeFilter;
	}

	/**
	 * Works on deep copies, so later edits to the caller's pages do not alter what is sent to the
	 * cloud or written here.
	 */
	public void saveQuotePages(List pages, boolean saveOnUpgrade, Runnable onSaved) {
		LogUtils.logInfo("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + pages);
		final QuotePageList pagesCopy = new QuotePageList();
		for (PersistentWatchlist page : (List<PersistentWatchlist>) pages) {
			pagesCopy.add(new PersistentWatchlist(page));
		}
		LogUtils.logInfo("   pagesCopy=" + pagesCopy);
		// pages that are no longer present in the new list
		List removedWatchlists = BaseUIUtil.filter(this.quotePages, new RowFilter() {
			public boolean matches(CloudPage page) {
				return page.getPageType() == QuotePageType.WATCHLIST && !pagesCopy.contains(page) && !page.isPredefined();
			}

			@Override
			public boolean accept(Object obj) {
				return matches((CloudPage) obj);
			}
		});
		// Scanners have no predefined exception: any scanner missing from the new list is deleted.
		List removedScanners = BaseUIUtil.filter(this.quotePages, new RowFilter() {
			public boolean matches(CloudPage page) {
				return page.getPageType() == QuotePageType.SCANNER && !pagesCopy.contains(page);
			}

			@Override
			public boolean accept(Object obj) {
				return matches((CloudPage) obj);
			}
		});
		List changedWatchlists = new ArrayList<>();
		List changedScanners = new ArrayList<>();
		// Only pages that are both modified and need a cloud save are sent; their modified flag is
		// cleared on the copy only, not on the caller's page.
		for (PersistentWatchlist page : (Iterable<PersistentWatchlist>) (List) pagesCopy) {
			if (page.isModified() && page.needsCloudSave()) {
				page.clearModified();
				QuotePageType type = page.getPageType();
				if (type == QuotePageType.WATCHLIST) {
					changedWatchlists.add(page);
				} else if (type == QuotePageType.SCANNER) {
					changedScanners.add(page);
				}
			}
		}
		pagesCopy.markClean();
		// These cloud calls run on the calling thread, before the local write queued below.
		WatchlistToCcpStorageMgr.saveWatchlists(changedWatchlists, saveOnUpgrade);
		WatchlistToCcpStorageMgr.saveScanners(changedScanners);
		WatchlistToCcpStorageMgr.deleteWatchlists(removedWatchlists);
		WatchlistToCcpStorageMgr.deleteScanners(removedScanners);
		BackgroundExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				String toWrite = PersistentWatchlist.serialize(pagesCopy);
				LogUtils.logInfo("    saveQuotePages().run() toWrite=" + toWrite);
				// Must run before "quotes" is overwritten: persistQuotes compares the new JSON
				// with the stored one, and after the write they would always match.
				persistQuotesFor(UserPersistentStorage.this, toWrite, pagesCopy);
				getPrefsOf(UserPersistentStorage.this).putString("quotes", toWrite);
				UserPersistentStorage.this.onStartup();
				// quotePages is replaced only after the write, so getQuotePages returns the old
				// list until then.
				setQuotePages(UserPersistentStorage.this, pagesCopy);
				// The callback runs on the background executor's thread, not on the caller's.
				if (onSaved != null) {
					onSaved.run();
				}
			}
		});
	}

	@Override
	public void setLastError(String value) {
		prefs.putString("bottom_menu_id", value);
	}

	/**
	 * Key is "SCANNER_FILTERS" plus the name, as in setScannerFilter: name "x" reads
	 * "SCANNER_FILTERSx".
	 */
	@Override
	public String resolveKey(String marketRuleName) {
		return (prefs.getStringValue("SCANNER_FILTERS" + marketRuleName));
	}

	@Override
	public String getLastError() {
		// Lower-case "bottom_menu_id", the key setLastError writes; getRegion uses
		// "BOTTOM_MENU_ID".
		return prefs.getStringValue("bottom_menu_id");
	}

	@Override
	public void reset() {
		prefs.putBoolean("userstate", false);
	}

	@Override
	public void setCompactMode(boolean compact) {
		prefs.putBoolean("delete_cloud_file", compact);
	}

	/**
	 * Serialises before changing the field, so if serialize throws, neither the stored key nor
	 * lastReadBulletin changes.
	 */
	@Override
	public void setLayout(final BulletinId bulletinId) {
		final String strLastBulletin = bulletinId.serialize();
		prefs.putString("LAST_READ_BULLETIN_ID", strLastBulletin);
		lastReadBulletin = bulletinId;
	}

	@Override
	public MessageQueue getMessageQueue() {
		return messageQueue;
	}

	@Override
	public boolean isChanged() {
		return prefs.getBoolOrDefault("WATCHLIST_REGION_DEFAULTS_IMPORTED", false);
	}

	@Override
	public boolean isCancelledOrdersShown() {
		return prefs.getBoolOrDefault("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", true);
	}

	/**
	 * Needs both the control flag and the user not hiding codes; setAnimations(false) stores
	 * HIDE_EXCHANGE_CODES as true and so turns this off.
	 */
	@Override
	public boolean isCustom() {
		return Control.getInstance().pinRequired().showExchangeCodes() && !prefs.getBoolOrDefault("HIDE_EXCHANGE_CODES", false);
	}

	@Override
	public boolean isMaintenance() {
		return prefs.getBool("allow_auto_delayed");
	}

	@Override
	public String getCurrency() {
		// Falls back to the id of OptionFilter's default when the key is absent.
		return prefs.getStringOrDefault("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.Companion.getDefault().getId());
	}

	/**
	 * All pages saved clears the dirty mark; no mark yet sets one only when the JSON differs from
	 * what is stored; an existing mark is refreshed to the current time. Example: with no mark and
	 * identical JSON, nothing changes.
	 */
	public final void persistQuotes(final String pagesJson, final List pages) {
		if (allPagesSaved(pages)) {
			clearQuotesDirty();
		} else if (!isQuotesDirty(false)) {
			if (!StringUtils.areEqual(pagesJson, prefs.getStringValue("quotes"))) {
				resetDefaults();
			}
		} else {
			resetDefaults();
		}
	}

	/**
	 * An empty list counts as all saved, so it clears the dirty mark.
	 */
	public final boolean allPagesSaved(List pages) {
		for (PersistentWatchlist page : (List<PersistentWatchlist>) pages) {
			if (!page.isSaved()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setAutoRefresh(boolean show) {
		prefs.putBoolean("CD4_MKT_DATA_PANEL_EXPANDED", show);
	}

	@Override
	public boolean isAutoRefresh() {
		return prefs.getBoolOrDefault("CD4_MKT_DATA_PANEL_EXPANDED", false);
	}

	@Override
	public void setPreferredLang(String lang) {
		prefs.putString("permission_timestamp", lang);
	}

	@Override
	public String getPreferredLang() {
		return prefs.getStringValue("permission_timestamp");
	}

	@Override
	public void setConfirmExit(boolean confirmExit) {
		prefs.putBoolean("ccp_scanners_cloud_migrate_done", confirmExit);
	}

	@Override
	public boolean isConfirmExit() {
		return prefs.getBool("ccp_scanners_cloud_migrate_done");
	}

	@Override
	public void setParam(final String params, final Map data) {
		paramsStore.setParams(getPrefs(), params, data);
	}

	// Throws the given exception without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		// T is inferred as RuntimeException at the call site and the cast is unchecked, so any
		// Throwable, checked or not, is thrown unchanged.
		throw (T) t;
	}

	@Override
	public boolean isFilterStale() {
		return prefs.getBoolOrDefault("TRADE_ACTIONS_EXPANDED", true);
	}

	@Override
	public Map getTradeFilters() {
		return paramsStore.getDefaultParams();
	}

	@Override
	public void setTradingPermissionOptionsTapped(boolean value) {
		prefs.putBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", value);
	}

	@Override
	public boolean isTradingPermissionOptionsTapped() {
		return prefs.getBoolOrDefault("TRADING_PERMISSION_OPTIONS_TAPPED", false);
	}

	@Override
	public boolean isCompactMode() {
		return prefs.getBool("delete_cloud_file");
	}

	@Override
	public boolean isPricePanelExpanded() {
		return prefs.getBoolOrDefault("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
	}

	@Override
	public void setPricePanelExpanded(boolean value) {
		prefs.putBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", value);
	}

	@Override
	public boolean isScannerMessageSeen() {
		return prefs.getBoolOrDefault("SCANNER_MSG_SEEN", false);
	}

	@Override
	public void setScannerMessageSeen(boolean value) {
		prefs.putBoolean("SCANNER_MSG_SEEN", value);
	}

	@Override
	public void savePages(List pages, Runnable runnable) {
		saveQuotePages(pages, false, runnable);
	}

	@Override
	public void setHasOptionPermission(boolean value) {
		prefs.putBoolean("has_option_permission", value);
	}

	@Override
	public boolean hasOptionPermission() {
		// Default true when absent.
		return prefs.getBoolOrDefault("has_option_permission", true);
	}

	@Override
	public boolean isPushNotificationsEnabled() {
		return prefs.getBoolOrDefault("push_notifications_enabled", true);
	}

	@Override
	public void setPushNotificationsEnabled(boolean value) {
		prefs.putBoolean("push_notifications_enabled", value);
	}

	@Override
	public void setActivityExtra(String extra) {
		prefs.putString("LAST_ACTIVE_FRAGMENT_EXTRA", extra);
	}

	@Override
	public String getActivityExtra() {
		return prefs.getStringValue("LAST_ACTIVE_FRAGMENT_EXTRA");
	}

	/**
	 * An empty stored value is returned as null, like a missing one.
	 */
	@Override
	public String getCloudScanners() {
		String scanners = prefs.getStringOrDefault("cloud_scanners", "");
		return StringUtils.isEmpty(scanners) ? null : scanners;
	}

	@Override
	public void setCloudScanners(String scanners) {
		prefs.putString("cloud_scanners", scanners);
	}

	@Override
	public void setQuotePageIndex(int index) {
		prefs.putInt("quote_page_index", index);
	}

	@Override
	public int getQuotePageIndex() {
		// getIntValue supplies whatever this store returns for a missing key.
		return prefs.getIntValue("quote_page_index");
	}

	@Override
	public boolean isIbBotEnabled() {
		// Absent counter counts as 1, so enabled until clearCache lowers it to 0 or below.
		return prefs.getIntOrDefault("ibbot_userstate", 1) > 0;
	}

	@Override
	public Map getCdSectionParams() {
		return cdSectionStorage.getParams();
	}

	@Override
	public void setOrdAnyMdSeen(boolean value) {
		prefs.putBoolean("ORDANYMD_SEEN", value);
	}

	@Override
	public boolean isOrdAnyMdSeen() {
		return prefs.getBoolOrDefault("ORDANYMD_SEEN", false);
	}

	@Override
	public boolean isFeedbackTooltipShown() {
		return prefs.getBoolOrDefault("FEED_BACK_TOOLTIP_SHOWN", false);
	}

	@Override
	public void setFeedbackTooltipShown(boolean value) {
		prefs.putBoolean("FEED_BACK_TOOLTIP_SHOWN", value);
	}

	@Override
	public boolean bottomMenuHasTransactions() {
		return prefs.getBoolOrDefault("BOTTOM_MENU_HAS_TRANSACTIONS", false);
	}

	@Override
	public void setBottomMenuHasTransactions(boolean value) {
		prefs.putBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", value);
	}

	/**
	 * "a:true,b:false" gives two pairs. The stream is lazy, so a malformed entry throws only when
	 * the stream is consumed.
	 */
	@Override
	public Stream<Pair<String, Boolean>> getPortfolioPages() {
		String pages = prefs.getStringValue("PORTFOLIO_PAGES");
		if (StringUtils.isEmpty(pages)) {
			return Stream.empty();
		}
		return Arrays.stream(pages.split(",")).map(page -> (Pair<String, Boolean>) parsePair(page));
	}

	/**
	 * The raw casts let the Pair-typed helpers serve the typed stream. An empty stream reduces to
	 * nothing, so the stored pages are left unchanged instead of cleared.
	 */
	@Override
	public void setPortfolioPages(Stream<Pair<String, Boolean>> pages) {
		((Stream<Pair>) (Stream) pages).map(UserPersistentStorage::formatPair)
				.reduce(UserPersistentStorage::joinPairs)
				.ifPresent(this::writePortfolioPages);
	}

	@Override
	public String getTooltips() {
		return StringUtils.nullToEmpty(prefs.getStringValue("SHOWN_TOOLTIPS"));
	}

	/** The user asked to give feedback (navigation menu); kept for the feedback screen. */
	public void setFeedbackRequested(boolean requested) {
		prefs.putBoolean("FEEDBACK_REQUESTED", requested);
	}

	@Override
	public void setTradeLaunchpadWatchlist(String watchlist) {
		prefs.putString("TRADE_LAUNCHPAD_WATCHLIST", watchlist);
	}

	@Override
	public String getTradeLaunchpadWatchlist() {
		return prefs.getStringValue("TRADE_LAUNCHPAD_WATCHLIST");
	}

	@Override
	public void setWatchlistImportShown(boolean value) {
		prefs.putBoolean("SHOWN_WATCHLIST_IMPORT", value);
	}

	@Override
	public boolean isWatchlistImportShown() {
		return prefs.getBoolOrDefault("SHOWN_WATCHLIST_IMPORT", false);
	}

	@Override
	public void storeDefaultParams(Map params) {
		paramsStore.setDefaultParams(getPrefs(), params);
	}

	@Override
	public void storeAllParams(Map params) {
		paramsStore.setAllParams(getPrefs(), params);
	}

	@Override
	public void setLastTradeSortId(String id) {
		prefs.putString("LAST_TRADE_SORT_ID", id);
	}

	@Override
	public String getLastTradeSortId() {
		// Falls back to the id of TradeSortMethod's default.
		return prefs.getStringOrDefault("LAST_TRADE_SORT_ID", TradeSortMethod.Companion.getDefault().getId());
	}

	@Override
	public String getLastUser() {
		return prefs.getStringValue("CONTRACT_CLARIFICATION_TIME_STAMP");
	}

	/**
	 * Null only when the key is missing; stored text is passed to RecordSerializer as it is.
	 */
	@Override
	public StoredRecord getRecord(String key) {
		String data = prefs.getStringValue(key);
		if (data == null) {
			return null;
		}
		return RecordSerializer.deserialize(data);
	}

	/**
	 * Null removes the key. An empty list stores "", which getRecentList reads back as null, and
	 * an item containing U+FFFC comes back as two items.
	 */
	@Override
	public void setRecentList(List list) {
		if (list == null) {
			prefs.removeValue("prev_imported_pages");
		} else {
			StringBuilder sb = new StringBuilder();
			for (String item : (List<String>) list) {
				if (sb.length() != 0) {
					sb.append("\ufffc");
				}
				sb.append(item);
			}
			prefs.putString("prev_imported_pages", sb.toString());
		}
	}

	@Override
	public LinkedHashSet getHiddenSections() {
		return cdSectionStorage.getHiddenSections();
	}

	@Override
	public void setHiddenSections(LinkedHashSet sections) {
		cdSectionStorage.setHiddenSections(sections);
	}

	@Override
	public String getSecret() {
		return prefs.getStringValue("USER_ACCESS_RIGHTS_DATA");
	}

	@Override
	public boolean isCcpCloudMigrateDone() {
		return prefs.getBoolOrDefault("ccp_cloud_migrate_done", false);
	}

	@Override
	public boolean isSaveWatchlistToCloud() {
		return prefs.getBoolOrDefault("save_watchlist_to_cloud", true);
	}

	@Override
	public void setSaveWatchlistToCloud(boolean value) {
		prefs.putBoolean("save_watchlist_to_cloud", value);
	}

	@Override
	public float getChartZoom() {
		return prefs.getFloatOrDefault("CHART_ZOOM", 1.0F);
	}

	@Override
	public void setDisplayCashRows(boolean value) {
		prefs.putBoolean("display_cash_rows", value);
	}

	@Override
	public boolean isDisplayCashRows() {
		return prefs.getBoolOrDefault("display_cash_rows", true);
	}

	@Override
	public void setPaperUserLoggedInAsApplicant(boolean value) {
		prefs.putBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", value);
	}

	/**
	 * Writes synchronously, unlike the background writes of sections and pages.
	 */
	@Override
	public void saveMessages() {
		String data = messageQueue.serialize();
		prefs.putString("messages", data);
	}

	/**
	 * Removing the key makes isQuotesDirty false until resetDefaults sets a new mark.
	 */
	@Override
	public void clearQuotesDirty() {
		prefs.removeValue("quotes_dirty");
	}

	@Override
	public BulletinId getLastReadBulletin() {
		return lastReadBulletin;
	}

	@Override
	public PreferenceStore getPrefs() {
		return prefs;
	}

	@Override
	public long getLastShownLoginMessages() {
		return prefs.getLongOrDefault("LAST_SHOWN_CQE_LOGIN_MESSAGES", -1L);
	}

	@Override
	public void setLastShownLoginMessages(long time) {
		prefs.putLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", time);
	}

	@Override
	public boolean isRecurringInvestment() {
		return prefs.getBoolOrDefault("RECURRING_INVESTMENT", false);
	}

	@Override
	public int getBottomMenuHintCounter() {
		return prefs.getIntOrDefault("BOTTOM_MENU_HINT_COUNTER", 0);
	}

	@Override
	public void setBottomMenuHintCounter(int counter) {
		prefs.putInt("BOTTOM_MENU_HINT_COUNTER", counter);
	}

	@Override
	public void setAllowAutoDelayed(boolean value) {
		prefs.putBoolean("allow_auto_delayed", value);
	}

	@Override
	public long getLastSync() {
		return prefs.getLongOrDefault("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1L);
	}

	/**
	 * Id and version are read under one lock on prefs, so a concurrent write cannot pair an id
	 * with another id's version.
	 */
	@Override
	public String getGcmRegistrationId() {
		String regId;
		int savedVersion;
		synchronized (prefs) {
			regId = prefs.getStringOrDefault("gcm_registration_id", "");
			if (StringUtils.isEmpty(regId)) {
				return null;
			}
			// A missing version reads as Integer.MIN_VALUE, which differs from the app version, so
			// the id is then ignored.
			savedVersion = prefs.getIntOrDefault("gcm_registration_version", Integer.MIN_VALUE);
		}
		int appVersion = BaseUIUtil.getAppVersionCode();
		// A stored id from another app version is not returned, so the caller gets null and must
		// register again.
		if (savedVersion != appVersion) {
			LogUtils.logWithFlag(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.",
					Integer.valueOf(savedVersion), Integer.valueOf(appVersion)), true);
			return null;
		}
		return regId;
	}

	@Override
	public String getAllocationGroupsExpandState() {
		return prefs.getStringValue("ALLOCATION_GROUPS_EXPAND_STATE");
	}

	@Override
	public void setAllocationGroupsExpandState(String state) {
		prefs.putString("ALLOCATION_GROUPS_EXPAND_STATE", StringUtils.nullToEmpty(state));
	}

	@Override
	public void setVersionName(String state) {
		prefs.putString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", StringUtils.nullToEmpty(state));
	}

	@Override
	public String getRegion() {
		return prefs.getStringValue("BOTTOM_MENU_ID");
	}

	@Override
	public boolean isWatchlistReservedIdsImported() {
		return prefs.getBoolOrDefault("WATCHLIST_RESERVED_IDS_IMPORTED", false);
	}

	@Override
	public long getTimestamp() {
		return prefs.getLongOrDefault("LAST_SHOWN_TOAST_PENDING_TASKS", -1L);
	}

	@Override
	public void setScannerFilter(String name, String filter) {
		prefs.putString("SCANNER_FILTERS" + name, filter);
	}

	@Override
	public boolean isBottomMenuEdited() {
		return prefs.getBoolOrDefault("BOTTOM_MENU_EDITED", false);
	}

	@Override
	public void setBottomMenuEdited(boolean value) {
		prefs.putBoolean("BOTTOM_MENU_EDITED", value);
	}

	@Override
	public void setInitialized() {
		prefs.putBoolean("initialized", true);
	}

	@Override
	public String getWatchlistMigrateSource() {
		return prefs.getStringValue("watchlist_migrate_source");
	}

	@Override
	public Class getActivityClass() {
		final String cls = prefs.getStringValue("LAST_ACTIVE_FRAGMENT");
		Class cc = null;
		try {
			if (!StringUtils.isEmpty(cls)) {
				cc = Class.forName(cls);
			}
		} catch (ClassNotFoundException ex) {
			LogUtils.logError("last fragment class not matched existing class name!" + cls);
			return null;
		}
		return cc;
	}

	@Override
	public void setBottomHelpPopupShown(boolean value) {
		prefs.putBoolean("BOTTOM_HELP_POPUP_SHOWN", value);
	}

	@Override
	public boolean isBottomHelpPopupShown() {
		return prefs.getBoolOrDefault("BOTTOM_HELP_POPUP_SHOWN", false);
	}

	@Override
	public void setHomeActivityClass(Class cls) {
		prefs.putString("LAST_ACTIVE_ACTIVITY", cls.getName());
	}

	@Override
	public String getEmail() {
		return prefs.getStringValue("ORDER_LAST_USED_ALLOCATION");
	}

	@Override
	public boolean isDemoSetting() {
		return prefs.getBool("QUOTE_DETAILS_SHOW_PNL_PERC");
	}

	/**
	 * Builds and caches a ConidKey per key string on first use, parsing conid and exchange from
	 * the key; a null or empty key gives null and is not cached.
	 */
	@Override
	public ConidKey getConidKey(String key) {
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		ConidKey conidKey = conidKeys.get(key);
		if (conidKey == null) {
			int conid = ConidExchange.parseConid(key);
			String exchange = ConidExchange.parseExchange(key);
			conidKey = new ConidKey(new ConidExchange(conid, exchange));
			conidKeys.put(key, conidKey);
		}
		return conidKey;
	}

	@Override
	public int getFontSize() {
		// Default 10 when absent.
		return prefs.getIntOrDefault("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
	}

	@Override
	public void setCacheSize(long time) {
		prefs.putLong("LAST_FYI_RESET_TIME", time);
	}

	@Override
	public boolean isPaperAccountNoLongerPreviewAccepted() {
		return prefs.getBoolOrDefault("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
	}

	@Override
	public void setPaperAccountNoLongerPreviewAccepted(boolean value) {
		prefs.putBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", value);
	}

	/**
	 * An empty serialisation leaves the stored layouts in place instead of overwriting them.
	 */
	@Override
	public void saveLayouts() {
		String layouts = cylerel.shared.ui.table.TableLayouts.getInstance().serialize();
		if (StringUtils.isNotEmpty(layouts)) {
			prefs.putString("layouts", layouts);
		}
	}

	/**
	 * Skips saving when the list is unchanged and no page is modified, and then runs the callback
	 * at once on the caller's thread; when a save happens, the callback runs later on the
	 * background thread.
	 */
	@Override
	public void saveQuotePagesIfChanged(Runnable runnable) {
		if (!quotePages.isChanged()) {
			boolean modified = false;
			for (Object page : quotePages) {
				if (((PersistentWatchlist) page).isModified()) {
					modified = true;
					break;
				}
			}
			if (!modified) {
				if (runnable != null) {
					runnable.run();
				}
				return;
			}
		}
		savePages(quotePages, runnable);
	}

	@Override
	public void setCurrency(String filterId) {
		prefs.putString("OPTION_EXERCISE_SELECTED_FILTER_ID", filterId);
	}

	@Override
	public void setLandscape(boolean landscape) {
		prefs.putBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", landscape);
	}

	@Override
	public void setTooltips(String value) {
		prefs.putString("SHOWN_TOOLTIPS", value);
	}

	@Override
	public void setTradeActionsExpanded(boolean value) {
		prefs.putBoolean("TRADE_ACTIONS_EXPANDED", value);
	}

	@Override
	public void setServerName(String name) {
		prefs.putString("NEWS2_DEFAULT_LANGUAGE", name);
	}

	@Override
	public void setPortfolioRibbonOpened(boolean value) {
		prefs.putBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", value);
	}

	@Override
	public void setDemoSetting(boolean value) {
		prefs.putBoolean("QUOTE_DETAILS_SHOW_PNL_PERC", value);
	}

	/**
	 * A mark above 0 means dirty. With returnStale the mark must also be stale: marked at 100000
	 * ms and checked at 130000 ms gives 30000 ms, so isQuotesDirty(false) is true and
	 * isQuotesDirty(true) is false.
	 */
	@Override
	public boolean isQuotesDirty(boolean returnStale) {
		long qDirty = prefs.getLongOrDefault("quotes_dirty", -1L);
		return qDirty > 0 && (!returnStale || isStaleQuoteTime(qDirty));
	}

	/**
	 * Stale after 60000 ms (one minute). elapsedRealtime restarts at boot, so a mark from before a
	 * reboot gives a negative difference, which also counts as stale.
	 */
	public final boolean isStaleQuoteTime(long qDirtyTime) {
		long diff = SystemClock.elapsedRealtime() - qDirtyTime;
		return diff < 0 || diff >= 60000L;
	}

	public boolean hasNonEmptyKey(String key) {
		return StringUtils.isNotEmpty(key) && prefs.has(key);
	}

	// ---- settings the callers use under these names (AppSettings) ----

	@Override
	public boolean autoLoginEnabled() {
		return prefs.getBoolOrDefault("AUTO_LOGIN_ENABLED", false);
	}

	@Override
	public boolean dsaEnabled() {
		return prefs.getBoolOrDefault("DSA_ENABLED", false);
	}

	@Override
	public boolean forceColumnsReload() {
		return prefs.getBoolOrDefault("FORCE_COLUMNS_RELOAD", false);
	}

	@Override
	public void setForceColumnsReload(boolean value) {
		prefs.putBoolean("FORCE_COLUMNS_RELOAD", value);
	}

	@Override
	public String lastUserName() {
		return prefs.getStringValue("LAST_USER_NAME");
	}

	@Override
	public void setUseSsl(boolean value) {
		prefs.putBoolean("USE_SSL", value);
	}

	/** With SSL on, the stored SSL address when there is one; otherwise the address as given. */
	@Override
	public String sslHostPort(String hostPort) {
		String sslHostPort = prefs.getStringValue("SSL_HOST_PORT");
		// Example: with USE_SSL true and an SSL address stored, that address replaces hostPort;
		// with USE_SSL false, hostPort is returned even if an SSL address is stored.
		return prefs.getBoolOrDefault("USE_SSL", false) && StringUtils.isNotEmpty(sslHostPort) ? sslHostPort : hostPort;
	}

	@Override
	public int bingoShownCount() {
		return prefs.getIntOrDefault("BINGO_SHOWN_COUNT", 0);
	}

	@Override
	public void setBingoShownCount(int count) {
		prefs.putInt("BINGO_SHOWN_COUNT", count);
	}

	@Override
	public long lastUpgradeCheck() {
		return prefs.getLongOrDefault("LAST_UPGRADE_CHECK", 0L);
	}

	@Override
	public void setLastUpgradeCheck(long time) {
		prefs.putLong("LAST_UPGRADE_CHECK", time);
	}

	/** Read back what setLastUser stored (ClarificationCache keeps its time stamps there). */
	@Override
	public String getAppVersion() {
		return getLastUser();
	}

	@Override
	public String getDefaultAccountId() {
		return prefs.getStringValue("DEFAULT_ACCOUNT_ID");
	}

	/** The section options setExtraParams stored. */
	@Override
	public Map getOptions() {
		return getCdSectionParams();
	}

	@Override
	public MessageQueue getTheme() {
		return getMessageQueue();
	}

	@Override
	public void refresh() {
		saveMessages();
	}

	@Override
	public String getUrl() {
		return prefs.getStringValue("FYI_ACCOUNT_NAME");
	}

	@Override
	public boolean isAuthenticated() {
		// Returns the push notifications flag, default true.
		return isPushNotificationsEnabled();
	}

	/** Set once the feedback prompt was shown (setAutoConnect(true)). */
	@Override
	public boolean isOpenAtLogin() {
		return prefs.getBoolOrDefault("FEEDBACK_PROMPT_SHOWN", false);
	}

	@Override
	public void setAutoConnect(boolean value) {
		prefs.putBoolean("FEEDBACK_PROMPT_SHOWN", value);
	}

	@Override
	public boolean isOpenInRoot() {
		return prefs.getBoolOrDefault("OPEN_IN_ROOT", false);
	}

	@Override
	public boolean isRegistered() {
		return prefs.getBoolOrDefault("TRADE_IN_WATCHLIST", false);
	}

	@Override
	public void setWatchlist(boolean value) {
		prefs.putBoolean("TRADE_IN_WATCHLIST", value);
	}

	@Override
	public void setPrivacyModeApplied(boolean value) {
		prefs.putBoolean("PRIVACY_MODE_APPLIED", value);
	}

	/** Stores the time getCacheSize reads back. */
	@Override
	public void setSyncInterval(long time) {
		// Writes LAST_FYI_RESET_TIME through setCacheSize.
		setCacheSize(time);
	}

	/** Read back what setDebug stored. */
	@Override
	public boolean isWifiOnlyEnabled() {
		return isCancelledOrdersShown();
	}

	@Override
	public void setLoggedIn(boolean value) {
		prefs.putBoolean("LOGGED_IN", value);
	}

	@Override
	public boolean hasSeenApprovedTag() {
		return prefs.getBoolOrDefault("SEEN_APPROVED_TAG", false);
	}

	@Override
	public void setSeenApprovedTag(boolean value) {
		prefs.putBoolean("SEEN_APPROVED_TAG", value);
	}

	@Override
	public void setApplicant(boolean value) {
		prefs.putBoolean("APPLICANT", value);
	}

	@Override
	public boolean isDelayedDataAutoAccept() {
		return prefs.getBoolOrDefault("DELAYED_DATA_AUTO_ACCEPT", false);
	}

	@Override
	public void setWatchlistImportFromLibrary(boolean value) {
		prefs.putBoolean("WATCHLIST_IMPORT_FROM_LIBRARY", value);
	}

	@Override
	public boolean isApprovalNoticeShown() {
		return prefs.getBoolOrDefault("APPROVAL_NOTICE_SHOWN", false);
	}

	@Override
	public boolean isFyiEnabled() {
		return prefs.getBoolOrDefault("FYI_ENABLED", true);
	}

	@Override
	public boolean isPushEnabled() {
		// Same flag as isAuthenticated, default true.
		return isPushNotificationsEnabled();
	}

	@Override
	public boolean homepagePreloadDisabled() {
		return prefs.getBoolOrDefault("HOMEPAGE_PRELOAD_DISABLED", false);
	}
}
