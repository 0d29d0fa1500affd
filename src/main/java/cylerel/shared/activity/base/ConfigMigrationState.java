/*
 * Copies settings and picks a watchlist source between a PROD user's and a PAPER user's preference
 * stores, then signals completion through onFinished. The constructor starts runMigration at once.
 * runMigration renames plain-named per-user config files to encrypted names, checks whether
 * migration applies, copies settings synchronously and queues a MigrationRunnable on the
 * CloudExecutor. That runnable, ProdTimestampCallback and PaperTimestampCallback fill one shared
 * WatchlistTimestamps with Last-Modified stamps from cloud storage, then call
 * startWatchlistMigration. That step applies the newest source, records its name in the PAPER
 * store and runs onFinished. The static helpers inspect the shared_prefs directory and the
 * free-user watchlist store.
 */
package cylerel.shared.activity.base;

import android.app.Application;
import android.content.Context;

import app.broker.AppServices;

import cloud.CloudExecutor;
import utils.JsonUtils;

import com.connection.auth2.AuthDebug;

import control.Control;
import control.ControlFlags;
import control.OrderCache;

import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.PreferenceStore;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.web.ImpactRemoteAPI;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import login.LoginCredentials;

import session.ServerState;

import util.StringUtils;

import utils.CryptUtils;
import utils.DateUtils;
import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

import watchlist.WatchlistSerializer;

/**
 * Migrates user settings and watchlists between the PROD and PAPER configurations.
 */
public class ConfigMigrationState {
    /**
     * Runs when migration is skipped or when the watchlist step has recorded its source; the
     * disconnect and missing-server-state exits of runMigration return without running it.
     */
    public final Runnable onFinished;
    // when set, replaces the chosen watchlist migration source
    public static WatchlistSource simulatedSource = null;

    /**
     * onFinished must be assigned before runMigration starts, because it may run synchronously
     * before this constructor returns or later from the cloud callbacks.
     */
    public ConfigMigrationState(Runnable onFinished) {
        this.onFinished = onFinished;
        runMigration();
    }

    public static Control getGlobalControl() {
        return Control.getInstance();
    }

    /**
     * Renames a user's config store from the plain name to CryptUtils.encryptName(name) by copying
     * every entry (copyFrom with a null key set) and deleting the plain file. Nothing happens for
     * an empty name or when no plain file exists. When both files exist the conflict is logged and
     * both are left as they are. The delete result is reported only when auth debug is enabled.
     */
    public static void migrateUserConfigFile(String origUserName) {
        if ( StringUtils.isEmpty(origUserName) ) {
            return;
        }
        final String oldPath = getUserConfigPath(origUserName);
        File oldFile = new File(oldPath);
        final String encryptedName = CryptUtils.encryptName(origUserName);
        final String encryptedPath = getUserConfigPath(encryptedName);
        final boolean oldFileExists = oldFile.exists();
        final boolean encrytedFileExists = new File(encryptedPath).exists();
        if ( encrytedFileExists && oldFileExists ) {
            LogUtils.logError("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
        } else if (oldFileExists) {
            final Application app = AppServices.getPlatformStore().getApplication();
            PreferenceStore sourcePrefs = new PreferenceStore( UserPersistentStorage.storageName(origUserName), app );
            PreferenceStore destPrefs   = new PreferenceStore( UserPersistentStorage.storageName(encryptedName), app );
            // The encrypted store is filled before the plain file is deleted, so an interruption
            // between the two leaves the data in both files rather than in neither.
            destPrefs.copyFrom(sourcePrefs,null);
            final boolean deleted = oldFile.delete();
            if ( AuthDebug.isDebugEnabled() ) {
                LogUtils.logWithFlag(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", oldPath), true);
                LogUtils.logWithFlag(String.format("ConfigMigrationState:  %s to remove original file '%s' ", deleted ? "succeeded" : "failed", oldPath), true);
            }
        }
    }

    /**
     * Builds the path Android uses for a SharedPreferences file: data dir D and storage name S
     * give D/shared_prefs/S.xml. The argument may be a plain or an already encrypted name, since
     * it is only passed through storageName.
     */
    public static String getUserConfigPath(String origUserName) {
        return String.format("%s/shared_prefs/%s.xml", getDataDir(),UserPersistentStorage.storageName(origUserName));
    }

    public static String getDataDir() {
        return AppServices.getPlatformStore().getApplication().getApplicationInfo().dataDir;
    }

    /**
     * Per-user configuration files are named
     * cylerel.app.persistance.storage.XXXXX.xml; the shared ones are
     * cylerel.app.persistance.storage.xml and cylerel.app_preferences.xml.
     */
    public static boolean hasUserSettings() {
        final String prefsDir = String.format("%s/shared_prefs/",  getDataDir());
        // File.list returns null when the directory is missing or unreadable; that case and an
        // empty directory both yield false.
        String[] arr = new File(prefsDir).list();
        if (arr != null && arr.length > 0) {
            for (String s : arr) {
                // The shared storage file also begins with "cylerel.app.persistance.storage.",
                // so it must be excluded before the prefix test. The exclusions ignore case; the
                // prefix test does not.
                if ( !LogUtils.startsWithIgnoreCase(s, "cylerel.app.persistance.storage.xml") &&
                     !LogUtils.startsWithIgnoreCase(s, "cylerel.app_preferences.xml") &&
                     s.startsWith("cylerel.app.persistance.storage.") ) {
                    if ( LogUtils.isLogEnabled() ) {
                        LogUtils.logDebug(
                            String.format("ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'",
                                s) );
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null and empty lists both count as having no free-user watchlists.
     */
    public static boolean hasFreeUserWatchlists() {
        List watchlists = AppServices.getPersistentStore().getFreeUserWatchlists();
        return watchlists != null && !watchlists.isEmpty();
    }

    /**
     * Returns true when free-user watchlists are saved and no user-specific settings file exists.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        // Checked first, so the shared_prefs scan is skipped whenever no free-user watchlists are
        // saved.
        if ( !hasFreeUserWatchlists() ) {
            if ( LogUtils.isLogEnabled() ) {
                LogUtils.logDebug("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }

            return false;
        }
        return !hasUserSettings();
    }

    /**
     * Only requests a restore of impact settings from the remote API; both outcomes are just
     * logged, so nothing waits on this call and onFinished does not depend on it. A disabled
     * ControlFlags switch returns before any request is made.
     */
    public final void migrateImpactPreferences(Context context) {
        if (!ControlFlags.isPreferencesMigrationAllowed()) {
            LogUtils.logWarning("ConfigMigrationState.impactPreferencesMigration migration is not allowed");
            return;
        }

        ImpactRemoteAPI.restoreImpactSettings(context, new ResultCallback<String>() {
            @Override
            public void onFailure(String reasonOfFailure) {
                LogUtils.logError("ConfigMigrationState.impactPreferencesMigration. Migration request failed with reason: " + reasonOfFailure);
            }

            @Override
            public void onSuccess(final String responseBody) {
                LogUtils.logWithFlag("ConfigMigrationState.impactPreferencesMigration. Migration request successful. Service response: " + responseBody, true);
            }
        });
    }

    /**
     * Runs the PROD/PAPER settings and watchlist migration
     */
    public final void runMigration() {
        final Control control = getGlobalControl();
        // This exit and the one for a missing server state return without running onFinished.
        if ( !control.isSocketConnected() ) {
            LogUtils.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return; // we are disconnected, abort
        }

        ServerState params = AppServices.getSessionFacade().getServerState();
        if ( params == null ) {
            LogUtils.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            return; // the credentials aren't available so we can't even know user name
        }

        final LoginCredentials cred= params.loginCredentials();
        final String prodUserName = cred.getProdUserName();
        String paperUserName = cred.getPaperUserName();
        // The renames run before the stores are opened by encrypted name below, so those stores
        // already hold any data moved from plain-named files.
        migrateUserConfigFile(prodUserName);
        migrateUserConfigFile(paperUserName);
        final String prodFileName   = CryptUtils.encryptName(prodUserName);
        final String paperFileName  = CryptUtils.encryptName(paperUserName);

        final OrderCache orderCache = control.getOrderCache();
        // Any login that is neither paper nor demo counts as PROD.
        final boolean isProdLogin = !orderCache.isPaper() && !orderCache.isDemo();
        // When Control reports it is stopped, migration proceeds even for paper or demo logins.
        final boolean alwaysMigrateSettings = Control.getInstance().isStopped();
        LogUtils.logInfo("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + isProdLogin + "; forcedAllowCloud=" + alwaysMigrateSettings);
        // Example: a paper login while Control is running skips all migration and runs onFinished
        // at once.
        if ( !isProdLogin && !alwaysMigrateSettings) {
            LogUtils.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                    isProdLogin ? "PROD" : "PAPER or DEMO",
                    cred.hasPaperUserName() ? "is available" : "is NOT available"), true);
            onFinished.run();
            return;
        }

        final Application app   = AppServices.getPlatformStore().getApplication();
        // prod settings
        PreferenceStore prodPrefs = new PreferenceStore( UserPersistentStorage.storageName(prodFileName), app );
        WatchlistTimestamps watchListTimestamps = new WatchlistTimestamps();
        // local paper settings
        PreferenceStore paperPrefs = new PreferenceStore( UserPersistentStorage.storageName(paperFileName), app );


        //skip when the paper config records a login that was not as APPLICANT
        boolean skipMigrationForNoneApplicant = !control.pinRequired().isActive() && paperPrefs.containsKey("PAPER_USER_LOGGED_IN_AS_APPLICANT") && !paperPrefs.getBool("PAPER_USER_LOGGED_IN_AS_APPLICANT");
        // Skips only when no PIN requirement is active and the PAPER store holds the key with the
        // value false; a missing key does not skip.
        if (skipMigrationForNoneApplicant) {
            LogUtils.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
            onFinished.run();
            return;
        }

        // The PAPER config stamp comes from prodPrefs' WATCH_LIST_CHANGE_TIMESTAMP, defaulting to
        // Long.MAX_VALUE, only when prodPrefs holds a true PAPER_USER_LOGGED_IN_AS_APPLICANT;
        // otherwise Long.MAX_VALUE is stored.
        if (prodPrefs.getBool("PAPER_USER_LOGGED_IN_AS_APPLICANT")){
            //process settings migration from PAPER to PROD only when it was logged in as APPLICANT
            watchListTimestamps.setPaperConfigTimestamp(prodPrefs.getLongOrDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));
            LogUtils.logInfo(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                    paperFileName, DateUtils.format(new Date(watchListTimestamps.getPaperConfigTimestamp()))));
        }else{
            LogUtils.logInfo(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", paperFileName));
            watchListTimestamps.setPaperConfigTimestamp(Long.MAX_VALUE);
        }

        // The live config stamp is read from paperPrefs, also defaulting to Long.MAX_VALUE; the
        // two cloud stamps stay at 0 until the timestamp callbacks set them.
        watchListTimestamps.setLiveConfigTimestamp(paperPrefs.getLongOrDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));
        // Settings are copied on the calling thread before the watchlist step is queued, so they
        // never depend on the cloud answers.
        migrateSettingsFromPaper(paperPrefs, prodPrefs, paperFileName, prodFileName);

        final CloudExecutor executor = CloudExecutor.getInstance();
        // The runnable shares watchListTimestamps and both stores with the cloud callbacks;
        // onFinished runs at the end of that chain, not here.
        executor.execute(new MigrationRunnable(this, control, watchListTimestamps, prodPrefs, paperPrefs, prodFileName, paperFileName));

        // Started without waiting for the watchlist chain, and its outcome does not gate
        // onFinished.
        migrateImpactPreferences(app);
    }

    /**
     * Copies PROD settings into the PAPER preferences when PROD has settings
     * and PAPER is empty or its file is older
     */
    public final void migrateSettingsFromPaper(PreferenceStore paperPrefs, PreferenceStore prodPrefs, String paperFileName,  String prodFileName) {
        final String prodPath = getUserConfigPath(prodFileName);
        final File prodConfigFile = new File(prodPath);

        final String paperPath =  getUserConfigPath(paperFileName);
        final File paperConfigFile = new File(paperPath);
        // File.lastModified returns 0 for a missing file. Example: a prod file modified at 2000 ms
        // and a paper file at 1000 ms with a non-empty paper store leads to a copy, while equal
        // times do not. An empty prod store never copies, whatever the times.
        if ( !prodPrefs.isEmpty() && (paperPrefs.isEmpty() || prodConfigFile.lastModified() > paperConfigFile.lastModified()) ) {
            LogUtils.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s",
                    prodFileName, paperFileName), true);
            // Only the keys in settingsKeys are copied, from the PROD store into the PAPER store.
            paperPrefs.copyFrom(prodPrefs, UserPersistentStorage.settingsKeys);
        } else {
            LogUtils.logInfo("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        }
    }

    /**
     * Stores a downloaded watchlist into prefs and then runs onDone. The failure, not-found and
     * data handlers each run onDone, even when parsing fails, so the waiting migration step
     * continues once any of them is called; onResponseCode does nothing.
     */
    public static class WatchlistDownloadCallback extends JsonUtils.DownloadCallback {
        public final PreferenceStore prefs;
        public final Runnable onDone;

        public WatchlistDownloadCallback(final PreferenceStore prefs, final Runnable onDone) {
            this.prefs = prefs;
            this.onDone = onDone;
        }

        @Override
        public void onResponseCode(int responseCode) {

        }

        @Override
        public void onFailure(String errorMessage) {
            // failed
            LogUtils.logError(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", errorMessage));

            onDone.run();
        }

        @Override
        public void onData(byte[] binaryData) {
            Vector resultTickers;
            LogUtils.logInfo("RemoteWatchListDownloader.onFileDownloadCompleted() payload="+binaryData);
            try {
                // Parse exceptions are caught and treated as no result, leaving prefs unchanged.
                resultTickers = WatchlistSerializer.parseXml(binaryData);
            } catch(Exception e){
                LogUtils.logErrorWithCause("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud"+new String(binaryData), e );
                resultTickers = null;
            }
            LogUtils.logInfo(" parseWatchlistXml="+resultTickers);
            if( resultTickers != null ){
                // The parsed tickers are re-serialized into the local watchlist format before
                // being stored under quotes; INITIALIZED_FROM_CLOUD is set only when something was
                // written.
                String toWrite = PersistentWatchlist.serialize(resultTickers);
                LogUtils.logInfo("mapProdToPaper-ConfigMigrationState toWrite="+toWrite);
                prefs.putString("quotes", toWrite);
                prefs.putBoolean("INITIALIZED_FROM_CLOUD", true);
            }


            onDone.run();
        }

        @Override
        public void onNotFound() {
            LogUtils.logError("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            onDone.run();
        }
    }

    /**
     * get the last modified  watchlist timestamp from cloud
     */
    public abstract static class TimestampRequestCallback extends JsonUtils.HeaderCallback {
        /**
         * Used here only to label log lines.
         */
        public final String timestampKey;

        public TimestampRequestCallback(final String timestampKey) {
            this.timestampKey = timestampKey;
        }

        @Override
        public void onResponseCode(int responseCode) {
        }

        @Override
        public void onFailure(String errorMessage) {
            LogUtils.logError(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", timestampKey, errorMessage));
            // Failure and not-found both report Long.MAX_VALUE through onTimestamp, so the chain
            // moves on to its next step instead of stalling.
            onTimestamp(Long.MAX_VALUE);
        }

        @Override
        public void onNotFound() {
            LogUtils.logError(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", timestampKey));
            onTimestamp(Long.MAX_VALUE);
        }

        @Override
        public String headerName() {
            // The stamp comes from the Last-Modified response header, so the body handler below
            // does nothing.
            return "Last-Modified";
        }

        @Override
        public void onData(byte[] binaryData) {
        }
    }

    /**
     * Static entry point that MigrationRunnable and both timestamp callbacks use to run the final
     * watchlist step on a given state.
     */
    static void startWatchlistMigration(ConfigMigrationState state, String paperUserName, WatchlistSource source, PreferenceStore prodPrefs, PreferenceStore paperPrefs, JsonUtils paperCloud, JsonUtils prodCloud) {
        state.migrateWatchlistIfNeeded(paperUserName, source, prodPrefs, paperPrefs, paperCloud, prodCloud);
    }

    /**
     * Applies the chosen source to paperPrefs, then runs a completion callback that records the
     * source name and runs onFinished. LIVE_CONFIG copies nothing. PAPER_CONFIG copies the quote
     * page keys from prodPrefs and sets PAPER_PROD_MIGRATION_APPLIED. Both cloud sources download
     * under paperUserName and finish from the download callback. A cloud source with a null
     * client, or any other value, is logged and finishes at once.
     */
    public final void migrateWatchlistIfNeeded(final String paperUserName, final WatchlistSource watchlistSource,
                                          final PreferenceStore prodPrefs, final PreferenceStore paperPrefs,
                                          final JsonUtils paperCloud, final JsonUtils prodCloud) {

        // Every path below ends by running this callback, either directly or through
        // WatchlistDownloadCallback.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                LogUtils.logInfo("migrateWatchlistIfNeeded.callback.run() watchlistSource="+watchlistSource);
                WatchlistSource usedSource = watchlistSource;
                // When simulatedSource is set, it replaces the real source in what gets recorded,
                // and an empty PAPER watchlist is first filled with a fixed serialized one. Any
                // copy or download already done for the real source is kept.
                if ( simulatedSource != null ) {
                    LogUtils.logDebug("simulateS3watchlistMigrateTarget -> source="+watchlistSource);

                    //fill an empty PAPER watchlist with a fixed one
                    if (StringUtils.isEmpty(paperPrefs.getStringValue("quotes"))) {

                        LogUtils.logError("simulate hardcoded watchlist from s3");
                        final String serializedFromS3 = "$Favorites,416904@CBOE,265598,3691937";
                        Vector hardcodedWatchlists = WatchlistSerializer
                                .deserialize(serializedFromS3);
                        String stringToWrite = PersistentWatchlist.serialize(hardcodedWatchlists);
                        paperPrefs.putString("quotes", stringToWrite);
                        LogUtils.logInfo(" hardcodedWatchlists="+hardcodedWatchlists);

                    }

                    usedSource = simulatedSource;
                }
                final String sourceName = usedSource.getName();
                LogUtils.logInfo("migrate sourceName="+sourceName);
                // The source name is written before onFinished runs.
                paperPrefs.putString("watchlist_migrate_source", sourceName);
                onFinished.run();
            }
        };

        if (watchlistSource == WatchlistSource.LIVE_CONFIG) {
            // live (prod) will be chosen
            LogUtils.logInfo("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
        } else {
            LogUtils.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", watchlistSource), true);
            if ( watchlistSource == WatchlistSource.PAPER_CONFIG ) {
                paperPrefs.copyFrom(prodPrefs, UserPersistentStorage.quotePageKeys);
                paperPrefs.putBoolean("PAPER_PROD_MIGRATION_APPLIED", true);
            } else if (watchlistSource == WatchlistSource.PAPER_CLOUD || watchlistSource == WatchlistSource.LIVE_CLOUD) {
                // PAPER_CLOUD uses paperCloud and LIVE_CLOUD uses prodCloud; either may be null
                // when MigrationRunnable found no cloud storage.
                final JsonUtils cloud = (watchlistSource == WatchlistSource.PAPER_CLOUD) ? paperCloud : prodCloud;
                if (cloud != null) {
                    final WatchlistDownloadCallback downloadCallback = new WatchlistDownloadCallback(paperPrefs, callback);
                    cloud.request(paperUserName, downloadCallback);
                    // Returning here leaves running the callback to the download handlers.
                    return;
                } else {
                    LogUtils.logError(String.format("mapProdToPaper-ConfigMigrationState: failed %s migration since cloud isn't available. ", watchlistSource));
                }
            } else {
                LogUtils.logError(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", watchlistSource));
            }
        }
        callback.run();
    }

    /**
     * Holds four candidate watchlist change times in epoch milliseconds, filled by runMigration
     * and the cloud callbacks. toleranceMillis is static and shared by every instance.
     */
    public static class WatchlistTimestamps {
        public static long toleranceMillis = 10000;
        public long paperConfigTimestamp;
        public long paperCloudTimestamp;
        public long liveConfigTimestamp;
        public long liveCloudTimestamp;

        public long getPaperConfigTimestamp() {
            return paperConfigTimestamp;
        }

        public void setPaperCloudTimestamp(long paperCloudTimestamp) {
            this.paperCloudTimestamp = paperCloudTimestamp;
        }

        public void setLiveConfigTimestamp(long liveConfigTimestamp) {
            this.liveConfigTimestamp = liveConfigTimestamp;
        }

        public void setLiveCloudTimestamp(long liveCloudTimestamp) {
            this.liveCloudTimestamp = liveCloudTimestamp;
        }

        public void setPaperConfigTimestamp(long paperConfigTimestamp) {
            this.paperConfigTimestamp = paperConfigTimestamp;
        }

        /**
         * True when two is unset, or when one exceeds two by more than toleranceMillis. Example
         * with the tolerance at 10000: one 1,015,000 against two 1,000,000 is newer, but 1,008,000
         * is not, since 8000 is within tolerance.
         */
        public static boolean isNewer(long one, long two) {
            return LogUtils.isUnset(two) || (Math.abs(one - two) > toleranceMillis && one > two);
        }

        /**
         * Starts from LIVE_CONFIG and lets each later source take over only if it is set and newer
         * than the current best by more than the tolerance. Sources within tolerance of each other
         * therefore keep the earlier one, in the order LIVE_CONFIG, PAPER_CONFIG, PAPER_CLOUD,
         * LIVE_CLOUD. Example: live config 1,000,000, paper config 1,005,000, paper cloud
         * 1,020,000 and live cloud 1,025,000 give PAPER_CLOUD, because live cloud is only 5000 ms
         * past the best.
         */
        public WatchlistSource findNewerWatchlistSource2() {
            WatchlistSource retVal = WatchlistSource.LIVE_CONFIG;
            long maxStamp = liveConfigTimestamp;

            if (!LogUtils.isUnset(paperConfigTimestamp) && isNewer(paperConfigTimestamp, maxStamp)) {
                maxStamp = paperConfigTimestamp;
                retVal = WatchlistSource.PAPER_CONFIG;
            }
            if (!LogUtils.isUnset(paperCloudTimestamp) && isNewer(paperCloudTimestamp, maxStamp)) {
                maxStamp = paperCloudTimestamp;
                retVal = WatchlistSource.PAPER_CLOUD;
            }
            // maxStamp is not updated here because no candidate follows.
            if (!LogUtils.isUnset(liveCloudTimestamp) && isNewer(liveCloudTimestamp, maxStamp)) {
                retVal = WatchlistSource.LIVE_CLOUD;
            }
            LogUtils.logInfo("findNewerWatchlistSource() ret="+retVal);
            return retVal;
        }
    }
}
