/*
 * Reports the current app language to a news search endpoint and retries on failure using one
 * shared timer. sendLanguageReport POSTs a JSON body through the SSO request manager with a
 * LanguageRequestCallback. If that callback fails with retry enabled, it starts a repeating timer
 * that resends the report up to three times. A success stores the language and cancels any timer.
 * retryTimer holds at most one timer, and each replacement cancels the previous one.
 */
package cylerel.shared.web;

import cqe.HttpRequestExecutorProvider;

import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;

import http.HttpRequest;
import http.ResultAdapter;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broker.AppServices;

import ssoserver.RestWebAppSsoParamsMgr;

import util.LogSink;

import utils.RepeatingTimer;
import cylerel.activity.selectcontract.ResultCallback;
import utils.TaggedLogger;

public abstract class SearchableNewsLanguageReporter {

    public static final LogSink logger = new TaggedLogger("SearchableNewsRemoteAPI");
    /**
     * Shared by all calls; getAndSet is used so that swapping or clearing the timer and cancelling
     * the old one never leaves two timers running.
     */
    public static final AtomicReference retryTimer = new AtomicReference();

    /**
     * Do POST operation to REST API and report languages for Searchable News feature.
     *
     * @param baseUrl      - base url
     */
    public static void reportLanguages(final String baseUrl, boolean shouldRetryOnFailure) {
        sendLanguageReport(baseUrl, shouldRetryOnFailure);
    }

    /**
     * Can use this method additionally if needs to stop retrying.
     */
    public static void stopRetrying() {
        cancelRetryTimer();
    }


    public static LogSink getLogger() {
        return logger;
    }

    public static AtomicReference getRetryTimer() {
        return retryTimer;
    }

    public static void cancelRetryTimer() {
        RepeatingTimer oldTimer = (RepeatingTimer) getRetryTimer().getAndSet(null);
        if (oldTimer != null) {
            oldTimer.cancel();
        }
    }

    /**
     * Cancels any pending retries first, then sends a fresh report that may start its own retry
     * timer.
     */
    public static void restartReporting(String baseUrl) {
        cancelRetryTimer();
        sendLanguageReport(baseUrl, true);
    }


    /**
     * The body is {"dtws_lang": [code]} with the current language code as the only array item.
     */
    public static void sendLanguageReport(String baseUrl, boolean shouldRetryOnFailure) {
        try {
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            JSONArray lang = new JSONArray();
            lang.put(LanguageManager.getCurrentLanguageCode());
            body.put("dtws_lang", lang);

            // sending request with POST
            HttpRequest httpRequest = new HttpRequest("SearchableNewsLanguageReportRequest", baseUrl + "tws.proxy/news2/mysearches/default",
                    headers, body.toString(), new ResultAdapter(new LanguageRequestCallback(baseUrl, shouldRetryOnFailure)),
                    HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES) {
                @Override
                public String getTag() {
                    return "SearchableNewsRemoteAPI";
                }
            };

            // Sent with the application context and a fixed SSO type; the outcome arrives through
            // LanguageRequestCallback.
            RestWebAppSsoParamsMgr.sendRequestStatic(AppServices.getPlatformStore().getContext(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, httpRequest);

        } catch (JSONException e) {
            // A body that cannot be built is only logged: no request is sent and no retry is
            // scheduled.
            logger.err(".reportLanguages: Can't build request body", e);
        }
    }

    public static class LanguageRequestCallback implements ResultCallback {

        public final String baseUrl;
        public final boolean retryOnFailure;

        public LanguageRequestCallback(String baseUrl, boolean retryOnFailure) {
            this.baseUrl = baseUrl;
            this.retryOnFailure = retryOnFailure;
        }

        private void resendLanguageReport() {
            // Resends with retry turned off, so a failed resend does not start a new timer that
            // would reset the attempt count.
            reportLanguages(baseUrl, false);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((String) data);
        }

        @Override
        public void onFailure(String message) {

            getLogger().err(".LanguageRequestCallback.fail: Language report for searchable news failed: " + message);
            if (retryOnFailure) {
                getLogger().log(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
                // retry again after 10 minutes if failed
                RepeatingTimer oldTimer = (RepeatingTimer) getRetryTimer().getAndSet(RepeatingTimer.start("SearchableNewsRetryTimer",
                        600000L, 600000L, new RetryTask(() -> resendLanguageReport(), 3)));
                if (oldTimer != null) {
                    oldTimer.cancel();
                }
            }
        }

        public void handleSuccess(String response) {
            AppSettings userPersistentStorage = UserPersistentStorage.getInstance();
            if (userPersistentStorage != null) {
                // Stores the reported language code by way of setServerName; this is skipped when
                // no storage instance exists.
                userPersistentStorage.setServerName(LanguageManager.getCurrentLanguageCode());
            }
            // success
            getLogger().log(".LanguageRequestCallback.done: Language report for searchable news completed");
            if (getLogger().extLogEnabled()) {
                getLogger().log(".LanguageRequestCallback.done: Response: " + response);
            }
            // Cancels the shared timer, so retries stop after the first success.
            SearchableNewsLanguageReporter.stopRetrying();
        }
    }

    /**
     * Counts its runs and lets the task run at most maxRetries times. With 3, resends happen at
     * 10, 20 and 30 minutes, and the firing at 40 minutes cancels the shared timer.
     */
    public static class RetryTask implements Runnable {
        public final int maxRetries;
        public int retryCount = 0;
        public final Runnable task;

        public RetryTask(Runnable task, int maxRetries) {
            this.task = task;
            this.maxRetries = maxRetries;
        }

        @Override
        public void run() {
            if (retryCount < maxRetries) {
                retryCount++;
                getLogger().log(".TaskWithCounter.run: Retry number: " + retryCount);
                task.run();
            } else {
                // max amount of attempts reached
                stopRetrying();
            }
        }
    }

}
