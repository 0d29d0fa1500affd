package cylerel.shared.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import app.broker.AppServices;
import cylerel.activity.selectcontract.ResultCallback;
import util.LogSink;

/**
 * Hands a file download (from a web page, or started by the app) to the system DownloadManager
 * into the public Downloads folder; the receiver made by createReceiver opens the file when it is
 * done (or reports the failure to the callback). Without the storage permission (before Android
 * 10) the download waits: the host asks for the permission and onStoragePermissionGranted starts it.
 */
public class DownloadManagerMediator implements DownloadListener {

    /** The screen the downloads start from. */
    public interface Host {
        Activity getActivity();

        /** Whether the mediator may ask for the storage permission itself. */
        boolean canRequestStoragePermission();

        void requestStoragePermission();
    }

    public final Host host;
    public final LogSink logger;
    public final ResultCallback downloadCallback;
    private String m_pendingUrl;
    private String m_pendingDisposition;
    private String m_pendingMimeType;

    public DownloadManagerMediator(Host host, LogSink logSink, ResultCallback downloadCallback) {
        this.host = host;
        this.logger = logSink;
        this.downloadCallback = downloadCallback;
    }

    /** The receiver told when the download with this id is complete. */
    public BroadcastReceiver createReceiver(long requestId) {
        return new OpenDownloadedContentBcastReceiver(requestId, downloadCallback, logger);
    }

    public String getListenerName() {
        return "DownloadManagerMediator";
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Activity activity = host.getActivity();
        if (activity == null) {
            logger.err(getListenerName() + ".onDownloadStart: no activity, download of " + url + " dropped");
            return;
        }
        if (!hasStoragePermission(activity)) {
            // Kept until the permission is granted.
            m_pendingUrl = url;
            m_pendingDisposition = contentDisposition;
            m_pendingMimeType = mimeType;
            if (host.canRequestStoragePermission()) {
                host.requestStoragePermission();
            }
            return;
        }
        enqueue(activity, url, contentDisposition, mimeType);
    }

    /** The storage permission came: a download waiting for it starts. */
    public void onStoragePermissionGranted() {
        String url = m_pendingUrl;
        Activity activity = host.getActivity();
        if (url != null && activity != null) {
            m_pendingUrl = null;
            enqueue(activity, url, m_pendingDisposition, m_pendingMimeType);
        }
    }

    private static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void enqueue(Activity activity, String url, String contentDisposition, String mimeType) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = manager.enqueue(request);
            logger.log(getListenerName() + ".enqueue id=" + id + " url=" + url, true);
            // Registered on the context the receiver unregisters itself from.
            ContextCompat.registerReceiver(AppServices.getPlatformStore().getContext(), createReceiver(id),
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        } catch (RuntimeException e) {
            logger.err(getListenerName() + ".enqueue failed for " + url, e);
            if (downloadCallback != null) {
                downloadCallback.onFailure(e.getMessage());
            }
        }
    }
}
