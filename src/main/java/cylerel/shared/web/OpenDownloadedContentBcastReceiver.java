/*
 * Broadcast receiver that waits for the system download-complete broadcast of one download id,
 * then opens the downloaded file. On a matching broadcast it unregisters itself, queries
 * DownloadManager for that download's row and checks its status. On success it builds a content
 * URI for the file in the public Downloads directory, reports "OK" to the optional callback and
 * opens the file. On any other status, a missing row or an exception, it reports a failure reason
 * to the callback and shows an error toast.
 */
package cylerel.shared.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cylerel.shared.util.BaseUIUtil;

import java.io.File;

import res.StringIds;

import app.broker.AppServices;

import strings.ResourceStrings;

import util.LogSink;
import util.StringUtils;

import utils.PrefixedLogger;
import cylerel.activity.selectcontract.ResultCallback;

public class OpenDownloadedContentBcastReceiver extends BroadcastReceiver {

    public final long downloadId;
    public final ResultCallback callback;
    public final LogSink logger;

    public OpenDownloadedContentBcastReceiver(long downloadId, ResultCallback callback, LogSink logSink) {
        this.downloadId = downloadId;
        this.callback = callback;
        // Prefixing the log with the name and hashCode tells apart receivers that exist at the
        // same time.
        this.logger = new PrefixedLogger(logSink, getName() + '@' + hashCode());
        logger.log(".constructor. DownloadId: " + downloadId + " downloadCallBack: " + callback, true);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public String getName() {
        return "OpenDownloadedContentBcastReceiver";
    }

    /**
     * errMsg is the text shown to the user and reason is the text for the callback and the log; an
     * empty errMsg skips the toast.
     */
    public void downloadFailed(Context context, String errMsg, String reason) {
        logger.err(".downloadFailed. " + reason);
        if (callback != null) {
            callback.onFailure(reason);
        }
        if (StringUtils.isNotEmpty(errMsg)) {
            // The toast is posted to the UI thread because onReceive may be handed a different
            // context or thread setup.
            BaseUIUtil.runOnUiThread(() -> {
                showToast(context, errMsg);
            });
        }
    }

    /**
     * The callback hears of success before the file is opened, so a failure to open is not
     * reported through it.
     */
    public void onSuccess(Context context, Uri downloadedUri, String mimeType) {
        logger.log(".onSuccess URI:" + downloadedUri + " mimeType: " + mimeType, true);
        if (callback != null) {
            callback.onSuccess("OK");
        }
        openFile(context, downloadedUri, mimeType);
    }

    public void openFile(Context context, Uri downloadedFileUri, String mimeType) {
        BaseUIUtil.openDownloadedFile(context, downloadedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, logger);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // check if the broadcast message is for our Enqueued download
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A broadcast without the id extra reads as 0 and matches only a receiver created for
            // id 0.
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            logger.log(".onReceive downloadId: " + receivedId, true);
            if (receivedId == downloadId) {
                // Unregisters from the application context held by AppServices, so the receiver
                // must have been registered there. It is unregistered before the query, so it
                // handles one completion even if later steps fail.
                AppServices.getPlatformStore().getContext().unregisterReceiver(this);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(receivedId);
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                // try-with-resources closes the cursor on every path, including exceptions.
                try (Cursor c = downloadManager.query(query)) {
                    if (c.moveToFirst()) {
                        int columnIndexStatus = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndexStatus);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String type = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                            String localUriAsString = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            // Only the last path segment is kept; the file is then looked up by
                            // that name in the public Downloads directory.
                            String fileName = Uri.parse(localUriAsString).getLastPathSegment();
                            logger.log(".onReceive Local URI: " + localUriAsString);
                            logger.log(".onReceive File name : " + fileName);

                            // MIME type derived from the file name is preferred over the one reported by DownloadManager
                            String mimeType = BaseUIUtil.getMimeTypeFromName(fileName);

                            File downloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                            logger.log(".onReceive Downloaded file path: " + downloadedFile.getAbsolutePath() + " size: " + (downloadedFile.length()), true);
                            // The authority must match a FileProvider set up in the app. If it
                            // does not, or the file lies outside the provider's paths, an
                            // IllegalArgumentException is thrown and handled as a failed download
                            // below.
                            Uri downloadedUri = FileProvider.getUriForFile(context, "cylerel.fileprovider", downloadedFile);
                            // Falls back to DownloadManager's media type when no MIME type can be
                            // derived from the file name.
                            onSuccess(context, downloadedUri, StringUtils.isNotEmpty(mimeType) ? mimeType : type);
                        } else if (DownloadManager.STATUS_FAILED == status) {
                            long reason = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            downloadFailed(context, ResourceStrings.getString(StringIds.errorTitle), "Reason code: " + reason);
                        } else {
                            // Statuses such as pending, running or paused also count as failures
                            // here, with the numeric status in the reason.
                            downloadFailed(context, ResourceStrings.getString(StringIds.errorTitle), "Download status is: " + status);
                        }
                    } else {
                        downloadFailed(context, ResourceStrings.getString(StringIds.errorTitle), "Download with requested id: " + receivedId + " was not found. " +
                                "See code explanation in android.app.DownloadManager class");
                    }
                } catch (Exception e) {
                    logger.err("Exception occurred", e);
                    downloadFailed(context, ResourceStrings.getString(StringIds.errorTitle), "Unpredicable fail. Exception occurred: " + e.getMessage());
                }
            }
        }
    }
}
