/*
 * Handles the two outcomes of a cost report request for an activity that shows a progress
 * indicator. An error message clears the progress state, logs the message and shows it as a toast.
 * A result is downloaded into a file that the subclass supplies: the order legs JSON goes out as
 * the request body to the given URL, and the request is handed to an SSO manager for web apps.
 * When the download succeeds while the progress state is still active, the file is opened as a
 * PDF. A download failure clears the progress state and shows a generic error string.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.persistent.FileOpener;
import cylerel.shared.web.WebRequest;

import res.StringIds;

import ssoserver.RestWebAppSsoParamsMgr;

import strings.ResourceStrings;

import util.LogSink;

import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;
import utils.TaggedLogger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class CostReportPdfHandler implements ICostReportCallback {
    /**
     * Tagged with the runtime subclass's simple name, so log lines name the concrete handler.
     */
    public final LogSink logger = new TaggedLogger(getClass().getSimpleName());
    /**
     * The same progress state is cleared on every outcome, and on success it is checked to decide
     * whether the downloaded file is opened.
     */
    public final StatefulSubscriptionActivity.ProgressState hourglass;
    public StatefulSubscriptionActivity host;

    public CostReportPdfHandler(StatefulSubscriptionActivity host, StatefulSubscriptionActivity.ProgressState hourglass) {
        this.host = host;
        this.hourglass = hourglass;
    }

    @Override
    public void onMessage(String msg) {
        // Clears the progress state before the toast, so the indicator does not stay up behind the
        // error.
        host.clearStateAsync(hourglass);
        logger.err("Requesting Cost Report pdf failed. Error message: " + msg);
        host.showToastOnUi(msg);
    }

    @Override
    public void onResult(JSONObject orderLegsJson, String contractName, String url) {
        Activity activity = host.activity();
        if (activity != null) {
            // The subclass picks the destination before the request exists, because the request
            // writes its download into this file.
            final File pdfFile = createPdfFile();
            String body = orderLegsJson.toString();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // The callback runs only after the SSO step hands this request on.
            WebRequest webRequest = new WebRequest(url, pdfFile, body, headers, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The result is cast to File, so the request must report the downloaded file
                    // as the success value.
                    onFileDownloaded((File) result);
                }

                public void onFileDownloaded(File file) {
                    if (!hourglass.isActive()) {
                        // hourglass canceled: the downloaded file stays saved but is not opened
                        logger.err("Hourglass canceled, skip PDF download callback. File is saved, but not opened automatically.");
                        return;
                    }
                    // Reached only while the progress state is active, so clearing and opening
                    // happen together.
                    host.clearStateAsync(hourglass);
                    // Opens the pdfFile captured when the request was built.
                    FileOpener.openFile(pdfFile, activity, "application/pdf");
                }

                @Override
                public void onFailure(String msg) {
                    host.clearStateAsync(hourglass);
                    LogUtils.logError(msg);
                    host.showToastOnUi(ResourceStrings.getString(StringIds.rf));
                }
            });
            RestWebAppSsoParamsMgr.requestSso(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, webRequest);
        } else {
            logger.err("Cannot request Cost Report pdf, activity is missing");
            // Goes through onMessage so that a missing activity clears the progress state and
            // shows a toast like any other failure.
            onMessage(ResourceStrings.getString(StringIds.rf));
        }
    }

    public abstract File createPdfFile();

}
