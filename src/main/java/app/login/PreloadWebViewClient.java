/*
 * Watches a WebView preload and reports its end through PreloadCallback. startTimeout records the
 * start time and arms a 10-second timer. The preload ends at whichever comes first: a web-app
 * telemetry message reporting "mounted", a failed main-frame request, or the timeout. The mount
 * and error paths pass null to the callback, and the timeout passes a message. The finished flag
 * lets only the first of these paths reach the callback.
 */
package app.login;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.JsInjector;

import java.util.Collections;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogSink;
import util.StringUtils;

import utils.TaggedLogger;

public class PreloadWebViewClient extends WebViewClient {

    private final LogSink logger = new TaggedLogger("PreloadWebViewClient.");
    /**
     * Cancelled when the preload finishes. A cancelled Timer rejects new tasks, so startTimeout must run
     * before any finish.
     */
    private final Timer timeoutTimer = new Timer();
    /**
     * The timer thread and the WebView or JavaScript bridge threads can race to finish, so
     * compareAndSet lets only one caller through.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private long startTime;
    private boolean isMounted;
    private final PreloadCallback callback;

    public PreloadWebViewClient(PreloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Defines a global sendToNativeApp function in the page. It turns its argument into a JSON
     * string and passes it to $app.sendJSON.
     */
    private void injectMessageBridge(WebView view) {
        final String bridge = "javascript:" +
                "function sendToNativeApp(data) {" +
                "var str = JSON.stringify(data); " +
                "console.debug('sendToNativeApp data: '+ str);" +
                " $app.sendJSON(str); }";
        JsInjector.injectScripts(view, Collections.singletonList(bridge), Optional.empty(), Optional.of(logger));
    }

    private void finishPreload() {
        // Later calls, whether after a timeout or after an earlier mount or error, return here
        // without logging or calling back.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        long duration = System.currentTimeMillis() - startTime;
        logger.log("preLoadFinished duration: " + duration + " ms",true);

        // Cancelling drops the pending timeout task, so the timer cannot report a second end.
        timeoutTimer.cancel();
        if (callback != null) {
            callback.onFinished(null);
        }
    }

    public void startTimeout() {
        String msg = "Preload started";
        logger.log(msg, true);
        startTime = System.currentTimeMillis();
        TimerTask finishByTimeout = new TimerTask() {
            @Override
            public void run() {
                // The timeout loses to any earlier finish and then does nothing.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                timeoutTimer.cancel();
                if (callback != null) {
                    logger.err(" predownload finished by timeout. Timeout: 10000 ms");
                    callback.onFinished(" predownload finished by timeout. Timeout: 10000 ms");
                }
            }
        };
        // Fires after 10000 ms, the value quoted in the timeout messages above.
        timeoutTimer.schedule(finishByTimeout, 10000L);
    }

    public void processMessage(String rawData) {
        // After a mount, later messages are dropped without being parsed.
        if (isMounted) {
            return;
        }
        try {
            JSONObject object = new JSONObject(rawData);

            // optString gives an empty string for a missing key, so messages without these fields
            // are ignored instead of throwing. For example
            // {"action":"web_app_telemetry","data":{"a":"mounted"}} ends the preload, and case is
            // ignored.
            if (!StringUtils.equalsIgnoreCase("web_app_telemetry", object.optString("action"))) {
                return;
            }
            JSONObject data = object.optJSONObject("data");

            if (data != null && StringUtils.equalsIgnoreCase("mounted", data.optString("a"))) {
                isMounted = true;
                finishPreload();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.err("processMessageFromWebApp error parse to JSON rawData = " + rawData);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String url = webResourceRequest.getUrl().toString();
        logger.log("shouldInterceptRequest " + url);
        // Returning null lets the WebView load every request normally; this override only logs.
        return null;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        logger.log("onPageFinished URL: " + BaseUIUtil.urlForLog(url), true);
        super.onPageFinished(webView, url);

        // The bridge is injected again after each finished page, so a page reached by a redirect
        // or reload still has sendToNativeApp.
        BaseTwsPlatform.post(() -> injectMessageBridge(webView));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        logger.err("onReceivedError. Error occured on request URL: " + request.getUrl().toString());
        // A failed main-frame request ends the preload through the same path as a mount, with a
        // null error message.
        if (request.isForMainFrame()) {
            finishPreload();
        }
    }

    /**
     * JavaScript calls this on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    public void sendJSON(String rawData) {
        logger.log("sendJSON rawData = " + rawData, true);
        processMessage(rawData);
    }

    public interface PreloadCallback {
        void onFinished(String errorMsg);
    }
}
