/*
 * Last step of the cloud timestamp chain: stores the PAPER cloud Last-Modified stamp, picks the
 * newest source and starts the watchlist migration with clients and names taken from the preceding
 * ProdTimestampCallback.
 */
package cylerel.shared.activity.base;

import java.util.Date;

import utils.DateUtils;
import utils.LogUtils;

public class PaperTimestampCallback extends ConfigMigrationState.TimestampRequestCallback {
    public final ProdTimestampCallback prodCallback;

    public PaperTimestampCallback(final ProdTimestampCallback pc, final String timestampKey) {
        super(timestampKey);
        this.prodCallback = pc;
    }

    @Override
    public void onTimestamp(long paperStamp) {
        final String s = !LogUtils.isUnset(paperStamp) ? DateUtils.format(new Date(paperStamp)) : "NULL";
        LogUtils.logInfo(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", headerName(), s));
        // An unset stamp is stored as Long.MAX_VALUE.
        prodCallback.runnable.timestamps.setPaperCloudTimestamp(LogUtils.isUnset(paperStamp) ? Long.MAX_VALUE : paperStamp);
        //check if we finally need migration and it's from where
        final MigrationRunnable pcp = prodCallback.runnable;
        final WatchlistSource source = pcp.timestamps.findNewerWatchlistSource2();
        // prodCallback.prodFileName, which holds the cloud watchlist file name, is passed as the
        // user name used for any download.
        ConfigMigrationState.startWatchlistMigration(pcp.state, prodCallback.prodFileName, source, pcp.prodPrefs, pcp.paperPrefs, prodCallback.paperCloud, prodCallback.prodCloud);
    }
}
