/*
 * Keeps app-wide state that outlives a login session. Small stores (message and dialog flags,
 * watchlists, token stores, URLs, known users, SSL entries, data availability) are each encoded as
 * a string under its own key in one preference store, and some data is kept as files under the
 * app's private files directory. The constructor loads the stores from the preferences in a fixed
 * order. Later mutators change the in-memory store and then write its encoding back, some on the
 * calling thread and some on the BackgroundExecutor. setInstance publishes one instance to this
 * class, PersistentStore.Current and the broker's persistence provider.
 */
package cylerel.shared.persistent;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import cylerel.shared.app.BackgroundExecutor;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.Conman;
import cylerel.shared.ui.ScrollablePricePanel;
import cylerel.shared.ui.table.TableLayouts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import login.UserCredentialsForDemoEmail;

import app.broker.AppServices;
import app.broker.AppSessionFacade;
import codec.Decodable;
import codec.Encodable;
import tb.MessageQueue;
import com.connection.auth2.PstKeyData;
import conid.ConidKey;
import app.contract.ConidExchange;
import app.intro.IntroStorage;
import tokenauth.SessionTokenAccessor;
import util.StringUtils;
import utils.Base64Codec;
import utils.LinkUtils;
import utils.LogManager;
import utils.LogUtils;
import utils.QuotePageList;

public abstract class SharedPersistentStorage extends BasePersistentStorage implements PersistentStore, PersistentData {
    /**
     * The published instance: null until setInstance runs and again after destroy, so static
     * helpers such as getLogUploadUrl check for null before using it.
     */
    public static SharedPersistentStorage instance;
    public final FeatureIntroStorage featureIntroStorage = FeatureIntroStorage.getInstance();
    public QuotePageList quotes = new QuotePageList();
    /**
     * Maps a key string to the ConidKey parsed from it, so getTickerEntry parses each distinct key
     * once; clearTickerCache empties it.
     */
    public final Map tickerCache = new HashMap();
    /**
     * Message keys already recorded; addMessageKey stores a key with an empty value, so
     * containsMessage tests presence, not value. putMessage saves the whole map under "messages"
     * on every call.
     */
    public final MessageQueue messages = new MessageQueue() {
        @Override
        public MessageQueue.MessageQueueType getType() {
            return MessageQueue.DEFAULT_TYPE;
        }
    };
    /**
     * Keys of dialogs already shown, filled by markDialogShown and tested by containsDialog; saved
     * under "dialogs" after each put.
     */
    public final MessageQueue dialogs = new MessageQueue() {
        @Override
        public MessageQueue.MessageQueueType getType() {
            return MessageQueue.DEFAULT_TYPE;
        }
    };
    /**
     * Loaded from "pre_checked_dialogs"; resetAllCaches clears and re-saves it together with
     * messages and dialogs.
     */
    public final MessageQueue preCheckedDialogs = new MessageQueue() {
        @Override
        public MessageQueue.MessageQueueType getType() {
            return MessageQueue.DEFAULT_TYPE;
        }
    };
    /**
     * Acceptance entries per account and region. addAvailabilityItem changes only memory; nothing
     * reaches the preferences until saveDataAvailability runs.
     */
    public final StringIds dataAvailability = new StringIds();
    /**
     * Per-host connection-manager SSL entries; onOrderUpdate and clearConmanSsl save the whole
     * store synchronously after each change.
     */
    public final ConmanSslStorage conmanSsl = new ConmanSslStorage();
    public final MiscUrlStorage miscUrls = new MiscUrlStorage();
    public final DemoEmailStorage demo = new DemoEmailStorage();
    public final KnownUsersStorage knownUsers = new KnownUsersStorage();

    public final IntroStorage newIntro = new IntroStorage();
    /**
     * Maps a file name in the web-app storage directory to a value. saveWebAppFile adds an entry
     * only after the file has been written and then stores the encoded map under "web_app_files".
     */
    public final MessageQueue webAppFiles = new MessageQueue() {
        @Override
        public MessageQueue.MessageQueueType getType() {
            return MessageQueue.DEFAULT_TYPE;
        }
    };
    public final Context context;
    /**
     * Backing store for every string-encoded store; each init method reads the same key that the
     * matching save writes.
     */
    public final PreferenceStore preferences;

    /**
     * Each token store gets a callback that, when run, re-encodes that store into its own
     * preference key. This key, "tst", must match the one initTstStorage loads.
     */
    public final TokenStorage tstStorage = new TokenStorage("TST: ", new Runnable() {
        @Override
        public final void run() {
            SharedPersistentStorage.this.saveState(getTstStorageOf(SharedPersistentStorage.this), "tst");
        }
    });

    /**
     * Assigned in the constructor with the log prefix taken from SessionTokenAccessor; its
     * callback saves under "st_storage", the key initStStorage reads.
     */
    public final TokenStorage stStorage;
    public final PermanentTokenStorage pstStorage = new PermanentTokenStorage("PST: ", new Runnable() {
        @Override
        public final void run() {
            SharedPersistentStorage.this.saveState(SharedPersistentStorage.getPstStorageOf(SharedPersistentStorage.this), "pst_storage");
        }
    });
    public final TokenStorage sstStorage = new TokenStorage("SST: ", new Runnable() {
        @Override
        public final void run() {
            SharedPersistentStorage.this.saveState(SharedPersistentStorage.getSstStorageOf(SharedPersistentStorage.this), "sst_storage");
        }
    });

    /**
     * Encodes the store and writes it synchronously under key. Background callers have already
     * changed the in-memory store on their own thread, so the task encodes whatever state the
     * store holds when it runs.
     */
    public void saveState(Encodable storage, String key) {
        saveString(storage.encode(), key);
    }

    /**
     * PersistentConfig.initialize(context) runs before the init methods, several of which read
     * PersistentConfig.instance. preferences must exist before any loadFromStorage call.
     * initNewUserDefaults runs after initMessages and initDialogs, so its marks are added to the
     * maps already loaded rather than wiped by a later decode. cleanupSocialSharedStorage runs
     * last and empties the share folder left over from earlier runs.
     */
    public SharedPersistentStorage(final Context context) {
        TokenStorage stStorage = new TokenStorage(
                SessionTokenAccessor.logPrefix,
                () -> SharedPersistentStorage.this.saveState(
                        getStStorageOf(SharedPersistentStorage.this),
                        "st_storage"));
        this.stStorage = stStorage;

        this.context = context;
        PersistentConfig.initialize(context);
        this.preferences = new PreferenceStore("cylerel.app.persistance.storage", context);
        initQuotes();
        initMessages();
        initDialogs();
        initNewUserDefaults();
        initPreCheckedDialogs();
        initDataAvailability();
        initConmanSsl();
        initLayouts();
        initMiscUrls();
        initDemo();
        initKnownUsers();
        initWebAppFiles();
        initTstStorage();
        initStStorage();
        initPstStorage();
        initSstStorage();
        initTradeDefaults();
        initNewIntro();
        cleanupSocialSharedStorage();
    }

    /**
     * Static accessors that the background save tasks below use to reach this instance's stores.
     */
    public static DemoEmailStorage getDemoStorage(SharedPersistentStorage sharedPersistentStorage) {
        return sharedPersistentStorage.demo;
    }

    public static KnownUsersStorage getKnownUsersStorage(SharedPersistentStorage sharedPersistentStorage) {
        return sharedPersistentStorage.knownUsers;
    }

    public static MiscUrlStorage getMiscUrlsStorage(SharedPersistentStorage sharedPersistentStorage) {
        return sharedPersistentStorage.miscUrls;
    }

    public static IntroStorage getNewIntroStorage(SharedPersistentStorage sharedPersistentStorage) {
        return sharedPersistentStorage.newIntro;
    }

    public static PermanentTokenStorage getPstStorageOf(SharedPersistentStorage sharedPersistentStorage) {
        return sharedPersistentStorage.pstStorage;
    }

    public static TokenStorage getSstStorageOf(SharedPersistentStorage storage) {
        return storage.sstStorage;
    }

    public static TokenStorage getStStorageOf(SharedPersistentStorage storage) {
        return storage.stStorage;
    }

    public static TokenStorage getTstStorageOf(SharedPersistentStorage storage) {
        return storage.tstStorage;
    }

    @Override
    public void onOrderUpdate(long conid, String ticker, Conman.BracketOrderInfo conmanBracketOrderInfo) {
        this.conmanSsl.put(conid, ticker, conmanBracketOrderInfo);
        saveConmanSsl();
    }

    /**
     * Returns File.delete's result, so false when the file is absent. getStorageDir creates the
     * cache directory if it is missing and throws IOException if that fails.
     */
    public boolean deleteCachedImage(String fileName) throws IOException {
        File file = new File(getStorageDir(this.context, "cached_image_storage"), fileName);
        return file.delete();
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    /**
     * Hands the same storage object to three static holders. destroy later clears two of them.
     */
    public static void setInstance(SharedPersistentStorage storage) {
        LogUtils.logWithFlag("SharedPersistentStorage.instance(): " + storage, true);
        SharedPersistentStorage.instance = storage;
        PersistentStore.Current.instance = storage;
        broker.PersistenceProvider.setPersistence(storage);
    }

    @Override
    public TokenStorage sessionTokenStorage() {
        return getStStorageOf(this);
    }

    /**
     * The session counts as active while PersistentConfig's reset-quotes flag is unset;
     * clearSessionFlag sets it back to false.
     */
    @Override
    public boolean isSessionActive() {
        return !PersistentConfig.instance.isResetQuotes();
    }

    /**
     * Clears the PST store if it holds data, then drops the read-only user name and login flag.
     * Afterwards hasPstData returns false, because it checks only that user name.
     */
    @Override
    public void resetSession() {
        clearPermanent();
        PersistentConfig.instance.setRoUname(null);
        PersistentConfig.instance.setEnableReadOnlyLogin(false);
    }

    public boolean deleteCachedVideo(String fileName) throws IOException {
        File file = new File(getStorageDir(this.context, "cached_video_storage"), fileName);
        return file.delete();
    }

    public void saveDialogs() {
        saveState(this.dialogs, "dialogs");
    }

    @Override
    public void putMessage(String key, String value) {
        this.messages.put(key, value);
        saveMessages();
    }

    /**
     * Only the first stored demo credential is used. Returns null when the list is empty, as
     * judged by LogUtils.isEmpty.
     */
    public UserCredentialsForDemoEmail getDemoEmail() {
        List emails = this.demo.getEmails();
        if (LogUtils.isEmpty(emails)) {
            return null;
        }
        return (UserCredentialsForDemoEmail) emails.get(0);
    }

    public void saveCachedVideo(String fileName, byte[] data) throws IOException {
        File file = new File(getStorageDir(this.context, "cached_video_storage"), fileName);
        writeBytes(data, file);
    }

    @Override
    public void saveFeatureIntro() {
        saveState(this.featureIntroStorage, "feature_intro");
    }

    /**
     * Replaces the list with at most one entry, or with an empty list when given null. Memory
     * changes at once; the write under "demo" happens later on the BackgroundExecutor.
     */
    public void saveDemoEmail(UserCredentialsForDemoEmail userCredentialsForDemoEmail) {
        ArrayList emailList = new ArrayList();
        if (userCredentialsForDemoEmail != null) {
            emailList.add(userCredentialsForDemoEmail);
        }
        this.demo.setEmails(emailList);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPersistentStorage.this.saveState(SharedPersistentStorage.getDemoStorage(SharedPersistentStorage.this), "demo");
            }
        });
    }

    /**
     * Encodes with the platform default charset, the same one readWebAppFile uses to decode.
     */
    public void saveWebAppText(String fileName, String value, String text) {
        saveWebAppFile(fileName, value, text.getBytes());
    }

    /**
     * Writes the file first and records the name only if the write succeeds. On IOException the
     * error is logged and the map keeps whatever entry it had before.
     */
    public void saveWebAppFile(String fileName, String value, byte[] data) {
        try {
            File file = new File(getStorageDir(this.context, "cylerel.app.web_app_storage"), fileName);
            writeBytes(data, file);
            this.webAppFiles.put(fileName, value);
            String encoded = this.webAppFiles.encode();
            this.preferences.putString("web_app_files", encoded);
        } catch (IOException e) {
            LogUtils.logErrorWithCause("Error saving file: name=" + fileName + ": " + e, e);
        }
    }

    @Override
    public void addAvailabilityItem(String accountId, String region, boolean available) {
        this.dataAvailability.add(new DataAvailabilityItem(accountId, region, available));
    }

    /**
     * Needs UserPersistentStorage; without it, logs an error and returns null. In maintenance mode
     * every lookup returns DataAvailabilityItem.DEFAULT, whatever items are stored.
     */
    @Override
    public DataAvailabilityItem findAvailability(String accountId, String region) {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings == null) {
            LogUtils.logError("Error: no UserPersistentStorage");
            return null;
        }
        if (settings.isMaintenance()) {
            return DataAvailabilityItem.DEFAULT;
        }
        return this.dataAvailability.find(accountId, region);
    }

    @Override
    public PermanentTokenStorage getPstStorage() {
        return this.pstStorage;
    }

    @Override
    public boolean isDemoAllowed() {
        return false;
    }

    public String getDemoValue(String key) {
        return this.demo.getValue(key);
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.preferences.putString("TIME_ZONE", timeZone);
    }

    @Override
    public String getTimeZone() {
        return this.preferences.getStringValue("TIME_ZONE");
    }

    @Override
    public void logMdAvailabilityState() {
        logMdAvailability("MD Availability delayed data acceptance state:");
    }

    /**
     * Joins each item's describe() text with commas after the prefix; for example, two items give
     * prefix + "a,b". With no items it logs prefix + "empty".
     */
    public final void logMdAvailability(String prefix) {
        StringBuilder items = new StringBuilder();
        for (DataAvailabilityItem dataAvailabilityItem : (Collection<DataAvailabilityItem>) this.dataAvailability.getItems()) {
            if (items.length() > 0) {
                items.append(",");
            }
            items.append(dataAvailabilityItem.describe());
        }
        StringBuilder message = new StringBuilder();
        message.append(prefix);
        message.append(items.length() > 0 ? items.toString() : "empty");
        LogUtils.logWithFlag(message.toString(), true);
    }

    public String getWebAppFile(String fileName) {
        return this.webAppFiles.get(fileName);
    }

    @Override
    public void setSecondFactorSmsDialog(int state) {
        preferences.putInt("SECOND_FACTOR_SMS_DIALOG", state);
    }

    /**
     * On a new install, marks the US_STOCKS_IN_SHARES dialog as shown and adds its message key;
     * each is saved at once.
     */
    public final void initNewUserDefaults() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            markDialogShown("US_STOCKS_IN_SHARES");
            addMessageKey("US_STOCKS_IN_SHARES");
        }
    }

    /**
     * Clears this class's and PersistentStore.Current's static references.
     */
    public static void destroy() {
        LogUtils.logWithFlag("SharedPersistentStorage.destroy(): " + instance, true);
        instance = null;
        PersistentStore.Current.instance = null;
    }

    public final void initConmanSsl() {
        loadFromStorage(this.conmanSsl, "conman_ssl");
    }

    public static File getStorageDir(Context context, String dirName) throws IOException {
        return getStorageDir(context, dirName, true);
    }

    @Override
    public TokenStorage getSstStorage() {
        return this.sstStorage;
    }

    @Override
    public TokenStorage getTstStorage() {
        return this.tstStorage;
    }

    public final void initDataAvailability() {
        loadFromStorage(this.dataAvailability, "data_availability");
    }

    public final void initDemo() {
        loadFromStorage(this.demo, "demo");
    }

    @Override
    public void clearTickerCache() {
        this.tickerCache.clear();
    }

    @Override
    public ConmanSslStorage.Entry getConmanSslEntry(String key) {
        return this.conmanSsl.find(key);
    }

    public final void initDialogs() {
        loadFromStorage(this.dialogs, "dialogs");
    }

    @Override
    public String getConmanSsl() {
        return this.conmanSsl.encode();
    }

    public void initFeatureIntro() {
        loadFromStorage(this.featureIntroStorage, "feature_intro");
    }

    @Override
    public boolean containsMessage(String key) {
        return this.messages.containsKey(key);
    }

    @Override
    public void savePricePanelState(ScrollablePricePanel.ScrollState scrollState) {
        this.preferences.putBoolean("scrollable_price_panel_expanded", scrollState.expanded);
        this.preferences.putInt("scrollable_price_panel_position", scrollState.firstVisiblePosition);
    }

    public final void initKnownUsers() {
        loadFromStorage(this.knownUsers, "known_users");
    }

    /**
     * Resolves dirName under the app's private files directory. With create set, a missing
     * directory is made with mkdirs, and IOException is thrown if that fails. With create false,
     * the File is returned even if the directory does not exist.
     */
    public static File getStorageDir(Context context, String dirName, boolean create) throws IOException {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, dirName);
        if (!file.exists() && create && !file.mkdirs()) {
            throw new IOException("unable to create storage dir: " + filesDir.getCanonicalPath());
        }
        return file;
    }

    /**
     * Overwrites any existing file. The stream is closed in finally, so it is released even when
     * write throws, and the IOException still propagates.
     */
    public static void writeBytes(byte[] data, File file) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
    }

    @Override
    public ScrollablePricePanel.ScrollState getPricePanelState() {
        // Defaults to expanded and position 0 when nothing has been saved.
        return new ScrollablePricePanel.ScrollState(this.preferences.getBoolOrDefault("scrollable_price_panel_expanded", true), this.preferences.getIntOrDefault("scrollable_price_panel_position", 0));
    }

    /**
     * reset runs first, so when no "layouts" value is stored the TableLayouts keep their reset
     * state.
     */
    public void initLayouts() {
        TableLayouts.reset();
        String stringValue = this.preferences.getStringValue("layouts");
        if (!StringUtils.isEmpty(stringValue)) {
            TableLayouts.load(stringValue);
            return;
        }
        LogUtils.logWithFlag("'" + "layouts" + "' storage is empty", true);
    }

    @Override
    public PreferenceStore getPreferences() {
        return this.preferences;
    }

    /**
     * Logs whether there was anything to clear. clear is called only when hasData reports data.
     */
    @Override
    public void clearPermanent() {
        boolean hadData = this.pstStorage.hasData();
        if (hadData) {
            this.pstStorage.clear();
        }
        LogUtils.logWithFlag("Permanent cleared:" + hadData, true);
    }

    @Override
    public void addMessageKey(String key) {
        putMessage(key, "");
    }

    /**
     * Only when the credential was actually removed does it re-save the remaining list.
     * getDemoEmail returns the first remaining entry or null, so entries after the first are
     * dropped and an empty list is stored when none remain.
     */
    public void refreshDemoEmail(UserCredentialsForDemoEmail userCredentialsForDemoEmail) {
        if (this.demo.remove(userCredentialsForDemoEmail)) {
            saveDemoEmail(getDemoEmail());
        }
    }

    public final void initMessages() {
        loadFromStorage(this.messages, "messages");
    }

    @Override
    public void saveMessages() {
        saveState(this.messages, "messages");
    }

    /**
     * The sell/buy button order is set from a platform feature flag only when no value is stored
     * yet, so an existing stored choice is kept. New users also get setIbKeyInNavmenu(true).
     */
    public void initTradeDefaults() {
        if (!PersistentConfig.instance.has("TRADE_BUTTON_SELL_BUY")) {
            boolean tradeButtonSellBuy = BaseTwsPlatform.isFeatureEnabled("830.a-928");
            PersistentConfig.instance.setTradeButtonSellBuy(tradeButtonSellBuy);
        }
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            PersistentConfig.instance.setIbKeyInNavmenu(true);
        }
    }

    @Override
    public TokenStorage getStStorage() {
        return this.stStorage;
    }

    public final void initMiscUrls() {
        loadFromStorage(this.miscUrls, "miscUrls");
    }

    /**
     * Loads the descriptors only when a non-empty serialized value exists; the raw content is
     * logged either way.
     */
    public final void initNewIntro() {
        String stringValue = preferences.getStringValue("NEW_INTRO_STORAGE_ID");
        LogUtils.logInfo("UserPersistentStorage.initNewIntro() content=" + stringValue);
        if (!StringUtils.isEmpty(stringValue)) {
            this.newIntro.load(stringValue);
        }
    }

    /**
     * Before any instance exists, it falls back to MiscUrlStorage's static value. An empty result
     * from either source gives getDefaultLogUploadUrl.
     */
    public static String getLogUploadUrl() {
        String urlOrEmpty;
        SharedPersistentStorage sharedPersistentStorage = getInstance();
        if (sharedPersistentStorage == null) {
            urlOrEmpty = MiscUrlStorage.getLogUploadUrl();
        } else {
            urlOrEmpty = sharedPersistentStorage.miscUrls.getUrlOrEmpty("log_upload");
        }
        return StringUtils.isEmpty(urlOrEmpty) ? getDefaultLogUploadUrl() : urlOrEmpty;
    }

    public static String getDefaultLogUploadUrl() {
        PersistentConfig persistentConfig = PersistentConfig.instance;
        if (persistentConfig != null) {
            persistentConfig.isPublicNetwork();
        }
        return "https://logs.example/java/tws/log/loguploadbundle.pl";
    }

    /**
     * Reads the whole file into memory through a 128-byte buffer; try-with-resources closes both
     * streams. An empty file gives a zero-length array, and a missing file throws
     * FileNotFoundException.
     */
    public static byte[] readFile(File file) throws IOException {
        byte[] data;
        try (FileInputStream fileInputStream = new FileInputStream(file); ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            data = byteArrayOutputStream.toByteArray();
        }
        return data;
    }

    public final void initPreCheckedDialogs() {
        loadFromStorage(this.preCheckedDialogs, "pre_checked_dialogs");
    }

    /**
     * Loads and validates the PST store, then handles a raw_data file: when the file exists and
     * the store has no data, its bytes and the read-only user name build a key through the app
     * config. Both the failed and the successful migration return with the file left in place. The
     * file is deleted only on a pass where the store already has data. Any throwable is logged,
     * not rethrown.
     */
    public final void initPstStorage() {
        String roUname;
        loadFromStorage(this.pstStorage, "pst_storage");
        this.pstStorage.validate();
        try {
            File file = new File(this.context.getFilesDir().getAbsolutePath() + "/raw_data");
            if (file.exists() && !this.pstStorage.hasData()) {
                byte[] rawData = readFile(file);
                roUname = PersistentConfig.instance.getRoUname();
                // Fails when the bytes are empty or the user name is empty. If the user name is
                // missing, the log names that reason, even when the data is missing too.
                if (rawData == null || rawData.length <= 0 || !StringUtils.isNotEmpty(roUname)) {
                    LogUtils.logError(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s", StringUtils.isEmpty(roUname) ? "RO user is missing" : "file exists but data is missing"));
                    return;
                }
                PstKeyData pstKey = BaseClient.getInstance().getAppConfig().createPstKey(rawData, roUname, "");
                this.pstStorage.setKey(pstKey);
                LogUtils.logInfo(String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", pstKey));
                return;
            }
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            LogUtils.logErrorWithCause("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", e);
        }
    }

    /**
     * Clears first so a reload never appends to older pages. resetModified then marks the loaded
     * list as matching storage, so refreshQuotes will not rewrite it.
     */
    public final void initQuotes() {
        this.quotes.clear();
        String stringValue = this.preferences.getStringValue("quotes");
        if (!StringUtils.isEmpty(stringValue)) {
            List watchlists = PersistentWatchlist.decodeList(stringValue);
            this.quotes.addAll(watchlists);
            this.quotes.resetModified();
            return;
        }
        LogUtils.logWithFlag("'" + "quotes" + "' storage is empty", true);
    }

    public final void initSstStorage() {
        loadFromStorage(this.sstStorage, "sst_storage");
    }

    public final void initStStorage() {
        loadFromStorage(this.stStorage, "st_storage");
    }

    public final void initTstStorage() {
        loadFromStorage(this.tstStorage, "tst");
    }

    @Override
    public Map getMiscUrlsMap() {
        return this.miscUrls.copyUrls();
    }

    /**
     * Memory is updated at once; the write under "miscUrls" runs on the BackgroundExecutor.
     */
    @Override
    public void saveMiscUrls(final Map urls) {
        this.miscUrls.setUrls(urls);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPersistentStorage.this.saveState(SharedPersistentStorage.getMiscUrlsStorage(SharedPersistentStorage.this), "miscUrls");
            }
        });
    }

    @Override
    public void markDialogShown(String key) {
        this.dialogs.put(key, "");
        saveDialogs();
    }

    public final void initWebAppFiles() {
        String stringValue = this.preferences.getStringValue("web_app_files");
        if (StringUtils.isNotEmpty(stringValue)) {
            this.webAppFiles.decode(stringValue);
        }
    }

    /**
     * Builds a new list holding a new PersistentWatchlist made from each given one, marks it
     * unmodified and swaps it in, and encodes on the calling thread. Only the preference write and
     * the callback run on the BackgroundExecutor. An empty encoding is not written, so the earlier
     * saved value stays, but the callback still runs.
     */
    @Override
    public void saveQuotes(List list, final Runnable runnable) {
        final QuotePageList quotePageList = new QuotePageList();
        for (Object watchlist : list) {
            quotePageList.add(new PersistentWatchlist((PersistentWatchlist) watchlist));
        }
        quotePageList.resetModified();
        this.quotes = quotePageList;
        final String encoded = PersistentWatchlist.encodeList(quotePageList);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotEmpty(encoded)) {
                    SharedPersistentStorage.this.preferences.putString("quotes", encoded);
                }
                Runnable callback = runnable;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Stores the selected quotes page index in PersistentConfig.
     */
    @Override
    public void setPersistedInt(int index) {
        PersistentConfig.instance.setQuotesPageIndex(index);
    }

    @Override
    public int getPersistedInt() {
        return PersistentConfig.instance.getQuotesPageIndex();
    }

    /**
     * True when no known-user entry matches the given id set.
     */
    public boolean isUnknownUser(KnownUsersStorage.UserIdSet userIdSet) {
        return this.knownUsers.findMatch(userIdSet) == null;
    }

    /**
     * True only for file-scheme URIs whose canonical path is the web-app directory itself or lies
     * below it. Canonical paths resolve "..", so a path such as dir/../other fails. Adding the
     * separator stops a sibling such as dir2 from matching the prefix dir. A null path is treated
     * as empty, and any error gives false.
     */
    public boolean isWebAppUri(Uri uri) {
        if (!LinkUtils.isFileUrl(uri.getScheme())) {
            return false;
        }
        try {
            File storageDir = getStorageDir(this.context, "cylerel.app.web_app_storage");
            String dirPath = storageDir.getCanonicalPath();
            String targetPath = new File(StringUtils.nullToEmpty(uri.getPath())).getCanonicalPath();
            return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
        } catch (Throwable e) {
            LogUtils.logErrorWithCause("Failed to detect webapp storage", e);
            return false;
        }
    }

    @Override
    public void saveDataAvailability() {
        saveState(this.dataAvailability, "data_availability");
        logMdAvailability("MD Availability delayed data acceptance save:");
    }

    /**
     * Writes empty strings synchronously; on the next start loadFromStorage treats them as
     * "storage is empty" and leaves both stores as constructed.
     */
    public final void clearKnownUsersAndDemo() {
        saveString("", "known_users");
        saveString("", "demo");
    }

    public void saveNewIntroList(List descriptors) {
        this.newIntro.loadDescriptors(descriptors);
    }

    @Override
    public int getSecondFactorSmsDialog() {
        return preferences.getIntValue("SECOND_FACTOR_SMS_DIALOG");
    }

    /**
     * Decodes the stored string into the given store in place. An absent or empty value only logs
     * and leaves the store as constructed. A decode exception is logged and swallowed, so startup
     * continues with whatever state the store has after the failed decode.
     */
    public void loadFromStorage(Decodable storage, String key) {
        String stringValue = this.preferences.getStringValue(key);
        if (StringUtils.isNotEmpty(stringValue)) {
            try {
                storage.decode(stringValue);
                return;
            } catch (Exception e) {
                LogUtils.logErrorWithCause(String.format("Failed to decode \"%s\"", key), e);
                return;
            }
        }
        LogUtils.logWithFlag("'" + key + "' storage is empty", true);
    }

    public String getMiscUrl(String key) {
        return this.miscUrls.getUrlOrEmpty(key);
    }

    public String getPrimaryMiscUrl() {
        return this.miscUrls.getPassResetDirUrl();
    }

    /** The reset-password address the login screen and the invalid-login message link to. */
    public String getMiscUrlsRaw() {
        return this.miscUrls.getPassResetDirUrl();
    }

    public String getSecondaryMiscUrl() {
        return this.miscUrls.getPassResetFallbackUrl();
    }

    @Override
    public boolean hasPstData() {
        return StringUtils.isNotEmpty(PersistentConfig.instance.getRoUname());
    }

    public byte[] readCachedImage(String fileName) throws IOException {
        File file = new File(getStorageDir(this.context, "cached_image_storage"), fileName);
        return readFile(file);
    }

    public String getWebAppFileUrl(String fileName) {
        try {
            File webappStorageDir = getStorageDir(this.context, "cylerel.app.web_app_storage");
            File extractedFile = new File(webappStorageDir, fileName);
            if (extractedFile.exists()) {
                return "file://" + extractedFile.getAbsolutePath();
            }
        } catch (IOException e) {
            LogUtils.logErrorWithCause("error loading image: " + e, e);
        }
        return null;
    }

    public String readWebAppFile(String fileName) throws IOException {
        File storageDir = getStorageDir(this.context, "cylerel.app.web_app_storage");
        File file = new File(storageDir, fileName);
        return new String(readFile(file));
    }

    /**
     * Null or empty keys give null. Otherwise ConidExchange parses the key into conid and exchange
     * once; the resulting ConidKey is cached and returned on later calls until clearTickerCache
     * runs.
     */
    @Override
    public ConidKey getTickerEntry(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        ConidKey tickerCacheEntry = (ConidKey) this.tickerCache.get(key);
        if (tickerCacheEntry == null) {
            int parseConid = ConidExchange.parseConid(key);
            String parseExchange = ConidExchange.parseExchange(key);
            ConidExchange conidExch = new ConidExchange(parseConid, parseExchange);
            tickerCacheEntry = new ConidKey(conidExch);
            this.tickerCache.put(key, tickerCacheEntry);
        }
        return tickerCacheEntry;
    }

    /**
     * Clears the three flag maps, saves each one, then resets the session facade if there is one.
     * Any exception is only passed to LogManager, so a failure partway leaves the later steps
     * undone.
     */
    public void resetAllCaches() {
        try {
            this.messages.clear();
            this.dialogs.clear();
            this.preCheckedDialogs.clear();
            saveMessages();
            saveDialogs();
            savePreCheckedDialogs();
            AppSessionFacade sessionFacade = AppServices.getSessionFacade();
            if (sessionFacade != null) {
                sessionFacade.reset();
            }
        } catch (Exception e) {
            LogManager.describeThrowable(e);
        }
    }

    /**
     * Adds to memory at once and saves under "known_users" on the BackgroundExecutor.
     */
    public void saveKnownUser(final KnownUsersStorage.UserIdSet userIdSet) {
        this.knownUsers.add(userIdSet);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPersistentStorage.this.saveState(SharedPersistentStorage.getKnownUsersStorage(SharedPersistentStorage.this), "known_users");
            }
        });
    }

    public void saveConmanSsl() {
        saveState(this.conmanSsl, "conman_ssl");
    }

    /**
     * An empty serialization is not written, so the previously stored layouts remain.
     */
    @Override
    public void saveLayouts() {
        String layouts = TableLayouts.getInstance().serialize();
        if (StringUtils.isNotEmpty(layouts)) {
            this.preferences.putString("layouts", layouts);
        }
    }

    @Override
    public boolean containsDialog(String key) {
        return this.dialogs.containsKey(key);
    }

    @Override
    public void clearSessionFlag() {
        PersistentConfig.instance.setResetQuotes(false);
    }

    /**
     * Empties both in-memory lists immediately; the preference values are blanked later on the
     * BackgroundExecutor.
     */
    public void clearKnownUsersCache() {
        this.knownUsers.items().clear();
        this.demo.items().clear();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPersistentStorage.this.clearKnownUsersAndDemo();
            }
        });
    }

    /**
     * Takes a data URL. For "data:image/jpeg;base64,AAAA", the part after the first comma is
     * Base64-decoded and the header text between the first "/" and the first ";" gives ".jpeg".
     * Without a comma the whole string is decoded and ".png" is used. A header with no ";" makes
     * substring throw, which returns null. The file is named from the current time in
     * milliseconds, and the parent check ensures it lands directly in the share folder. Returns a
     * FileProvider URI for authority "cylerel.fileprovider", or null on any exception.
     */
    public Uri saveSocialSharedData(String dataUrl) {
        try {
            String[] parts = dataUrl.split(",", 2);
            String extension = ".png";
            byte[] decoded = Base64Codec.decode(parts.length == 2 ? parts[1].getBytes() : parts[0].getBytes());
            if (parts.length == 2) {
                extension = "." + parts[0].substring(parts[0].indexOf("/") + 1, parts[0].indexOf(";"));
            }
            File storageDir = getStorageDir(this.context, "cylerel.app.social_shared");
            File file = new File(storageDir, System.currentTimeMillis() + extension);
            File canonicalParent = file.getCanonicalFile().getParentFile();
            if (canonicalParent == null || !canonicalParent.equals(storageDir.getCanonicalFile())) {
                throw new IOException("invalid file name: " + file.getName());
            }
            writeBytes(decoded, file);
            return FileProvider.getUriForFile(this.context, "cylerel.fileprovider", file);
        } catch (Exception e) {
            LogUtils.logErrorWithCause("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    @Override
    public String getMessage(String key) {
        return this.messages.get(key);
    }

    public void saveCachedImage(String fileName, byte[] data) throws IOException {
        File file = new File(getStorageDir(this.context, "cached_image_storage"), fileName);
        writeBytes(data, file);
    }

    /**
     * Saves only when the list is marked modified; otherwise it runs the callback at once on the
     * calling thread.
     */
    @Override
    public void refreshQuotes(Runnable runnable) {
        if (!this.quotes.isModified()) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            saveQuotes(this.quotes, runnable);
        }
    }

    /**
     * getStorageDir creates the folder, so it is then deleted together with its contents and
     * recreated empty by mkdir. Files shared in earlier runs are removed each time the storage is
     * constructed.
     */
    public void cleanupSocialSharedStorage() {
        try {
            File sharedDir = getStorageDir(this.context, "cylerel.app.social_shared");
            if (sharedDir.exists()) {
                deleteFilesRecursively(sharedDir);
            }
            sharedDir.mkdir();
        } catch (Exception e) {
            LogUtils.logErrorWithCause("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }
    }

    /**
     * False both when no item exists and when findAvailability returns null.
     */
    @Override
    public boolean hasDataAvailability(String accountId, String region) {
        DataAvailabilityItem availabilityItem = findAvailability(accountId, region);
        return availabilityItem != null && availabilityItem.isAccepted();
    }

    /** A host with its own connection-manager SSL entry ("conman_ssl"); such hosts do not default to SSL. */
    public boolean containsSpecialHost(String host) {
        return host != null && this.conmanSsl.find(host) != null;
    }

    /**
     * False for a null key or an unknown host; otherwise returns the enabled flag of the stored
     * entry's info.
     */
    public boolean isConmanSslEnabled(String key) {
        if (key == null) {
            return false;
        }
        ConmanSslStorage.Entry conmanSslEntry = this.conmanSsl.find(key);
        if (conmanSslEntry != null) {
            return conmanSslEntry.getInfo().isEnabled();
        }
        return false;
    }

    @Override
    public List getQuotes() {
        return this.quotes;
    }

    public void clearConmanSsl() {
        this.conmanSsl.clear();
        saveConmanSsl();
    }

    /**
     * Memory is updated at once; the serialized descriptors are written under
     * "NEW_INTRO_STORAGE_ID" on the BackgroundExecutor, the key initNewIntro reads.
     */
    public void saveNewIntro(List descriptors) {
        this.newIntro.saveDescriptors(descriptors);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String serialized = SharedPersistentStorage.getNewIntroStorage(SharedPersistentStorage.this).serialize();
                LogUtils.logInfo("Saving saveNewIntro: " + serialized);
                SharedPersistentStorage.this.preferences.putString("NEW_INTRO_STORAGE_ID", serialized);
            }
        });
    }

    public void savePreCheckedDialogs() {
        saveState(this.preCheckedDialogs, "pre_checked_dialogs");
    }

    /**
     * Deletes children first, because File.delete only removes empty directories. listFiles
     * returns null for a plain file, which ends the recursion there.
     */
    public final void deleteFilesRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFilesRecursively(child);
            }
        }

        try {
            dir.delete();
        } catch (Exception e) {
            LogUtils.logWarning("SharedPersistentStorage.deleteFilesRecursively can't delete file: " +
                    dir + ". Cause: " + e.getMessage());
        }
    }

    /**
     * Synchronous write of one preference value; the other save methods in this class all go
     * through it or call preferences directly.
     */
    public void saveString(String value, String key) {
        preferences.putString(key, value);
    }
}
