/*
 * Fetches contact-us HTML through the key API and hands it to a ResultCallback. start builds the
 * action with the shared API, sets the encrypted source key and starts it. perform then requests
 * the HTML with the decrypted key and the current locale's language. On success the HTML is stored
 * and complete() is called; the notify task later passes the stored HTML to onSuccess. On failure
 * the error is mapped to a message and posted to onError on the UI thread.
 */
package cylerel.shared.activity.base;

import IBKeyApi.IBKeyClient;
import IBKeyApi.KeyCallbackError;

import keyapi.HtmlCallback;

import api.ApiHolder;

import app.secure.EncryptedValue;

import tasks.NamedTask;

import cylerel.ibkey.IbKeyErrorMapper;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.util.BaseUIUtil;

import utils.LogUtils;
import cylerel.activity.selectcontract.ResultCallback;

public class GetContactUsHtmlAction extends ApiHolder.KeyAction {
    public String contactHtml;
    public EncryptedValue sourceKey;
    public final ResultCallback resultSink;
    /**
     * When true, perform waits one second and then reports a web server error through the same
     * callback, without calling the API.
     */
    public static boolean simulateFailure;

    public GetContactUsHtmlAction(IBKeyClient api,  ResultCallback resultSink) {
        super("GetContact", api);
        this.resultSink = resultSink;
    }

    @Override
    public final NamedTask createNotifyTask() {
        return new NamedTask("GetContact notify") {
            @Override
            public void run() {
                resultSink.onSuccess(contactHtml);
            }
        };
    }

    @Override
    public void perform(IBKeyClient api) {
        LogUtils.logInfo("GetContactUsHTMLAction started", true);

         HtmlCallback callback = new HtmlCallback() {
            @Override
            public void fail(KeyCallbackError ibKeyError) {
                LogUtils.logInfo("***getContactUsHtml() fail with fail() callback***" );
                BaseTwsPlatform.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures skip complete(), so the notify task does not run for them. Only
                        // onError is called.
                        resultSink.onError(new IbKeyErrorMapper(ibKeyError).toMessage());
                    }
                });
            }

            @Override
            public void successHTML(String s) {
                LogUtils.logInfo("***getContactUsHtml() success with successHTML() callback***" );
                // Stored before complete() so that the field the notify task reads already holds
                // the fetched HTML.
                contactHtml = s;
                complete();
            }
        };

        if (simulateFailure) {
            BaseUIUtil.sleep(1000);
            callback.fail(KeyCallbackError.SE_WEB_SERVER_ERROR);
        } else {
            api.getContactUsHtml(false, sourceKey.decrypt(),
                    LanguageManager.getCurrentLocale().getLanguage(), callback);
        }
    }

    public static void start( EncryptedValue sourceKey,  ResultCallback resultSink) {
         GetContactUsHtmlAction action = new  GetContactUsHtmlAction(ApiHolder.getApi(), resultSink);
        // Must be set before start(), because perform decrypts it when the request is built.
        action.sourceKey = sourceKey;
        action.start();
    }
}
