/*
 * Handles the PROD cloud Last-Modified stamp and stores it in the runnable's shared
 * WatchlistTimestamps. It then either requests the PAPER stamp through PaperTimestampCallback or,
 * when the runnable has no prod file name, chooses the source and starts the watchlist migration
 * directly.
 */
package cylerel.shared.activity.base;

import utils.JsonUtils;

import java.util.Date;

import util.StringUtils;

import utils.DateUtils;
import utils.LogUtils;

public class ProdTimestampCallback extends ConfigMigrationState.TimestampRequestCallback {
    public final MigrationRunnable runnable;
    public final JsonUtils paperCloud;
    public final String prodFileName;
    public final JsonUtils prodCloud;

    public ProdTimestampCallback(final MigrationRunnable r, final String timestampKey, JsonUtils paperCCS, String prodFileName, JsonUtils prodCCS) {
        super(timestampKey);
        this.runnable = r;
        this.paperCloud = paperCCS;
        this.prodFileName = prodFileName;
        this.prodCloud = prodCCS;
    }

    @Override
    public void onTimestamp(long liveStamp) {

        final String s = !LogUtils.isUnset(liveStamp) ? DateUtils.format(new Date(liveStamp)) : "NULL";
        LogUtils.logInfo(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", headerName(), s));
        // Unset stamps are stored as Long.MAX_VALUE, the same value that failure and not-found
        // report.
        runnable.timestamps.setLiveCloudTimestamp(LogUtils.isUnset(liveStamp) ? Long.MAX_VALUE : liveStamp);
        //now check paper stamp
        if ( StringUtils.isNotEmpty(runnable.prodFileName) ) {
            // The request goes through paperCloud for the name held in prodFileName; the new
            // callback keeps this object so it can reach the runnable and both clients.
            paperCloud.request(prodFileName, new PaperTimestampCallback(this, "PAPER-"+runnable.prodFileName));
        } else {
            //no PAPER user name, no need to check PAPER timestamp
            LogUtils.logWarning("no paperUserName = skip request TimeStamp for PAPER user");
            final WatchlistSource source = runnable.timestamps.findNewerWatchlistSource2();
            ConfigMigrationState.startWatchlistMigration(runnable.state, prodFileName, source, runnable.prodPrefs, runnable.paperPrefs, paperCloud, prodCloud);
        }
    }

}
