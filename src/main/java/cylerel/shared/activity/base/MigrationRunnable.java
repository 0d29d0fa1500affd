/*
 * Runnable queued by ConfigMigrationState.runMigration that starts the cloud-timestamp stage of
 * watchlist migration. It carries the state, both stores, the encrypted file names and the shared
 * WatchlistTimestamps. ProdTimestampCallback and PaperTimestampCallback read these fields through
 * their reference to it.
 */
package cylerel.shared.activity.base;

import utils.JsonUtils;

import control.Control;

import cylerel.shared.persistent.PreferenceStore;

import utils.LogUtils;

import watchlist.WatchlistSerializer;

public class MigrationRunnable implements Runnable {

    public final String prodFileName;
    public final String paperFileName;
    public final ConfigMigrationState.WatchlistTimestamps timestamps;
    public final PreferenceStore prodPrefs;
    public final PreferenceStore paperPrefs;
    public final Control control;
    public final ConfigMigrationState state;

    public MigrationRunnable(ConfigMigrationState state, Control control, ConfigMigrationState.WatchlistTimestamps watchListTimestamps, PreferenceStore prodPrefs, PreferenceStore paperPrefs, final String prodFileName,final String paperFileName) {
        this.state = state;
        this.control = control;
        this.timestamps = watchListTimestamps;
        this.prodPrefs = prodPrefs;
        this.paperPrefs = paperPrefs;
        this.prodFileName = prodFileName;
        this.paperFileName = paperFileName;
    }

    @Override
    public void run() {
        final JsonUtils cloud = control.getSessionInfo();
        // Without session cloud storage, the source is chosen from the config stamps alone, since
        // the cloud stamps keep their initial 0. Null clients and a null user name are passed, so
        // a cloud source cannot be downloaded.
        if (cloud == null) {
            LogUtils.logInfo("mapProdToPaper-'importDeviceConfiguration' Cloud-Storage isn't available.");
            ConfigMigrationState.startWatchlistMigration(state, null, timestamps.findNewerWatchlistSource2(), prodPrefs, paperPrefs, null, null);
        } else {
            //check if we need migration at all
            final JsonUtils prodCloud = JsonUtils.create(prodFileName, control.getServerHostName(), control.getUserIdentifier(), control.getDataCenterCode(), true);
            final String timestampKey = WatchlistSerializer.getCloudFileName(WatchlistSerializer.getDefaultName());
            LogUtils.logInfo("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + timestampKey);

            // The constructor arguments bind as follows: the log key is "PROD-"+paperFileName,
            // paperCloud is the prodCloud client built above, prodFileName is timestampKey, and
            // prodCloud is the session cloud.
            cloud.request(timestampKey, new ProdTimestampCallback(this, "PROD-"+paperFileName, prodCloud, timestampKey, cloud));
        }
    }
}
