package cylerel.activity.webdrv.restapiwebapp;

import android.app.Activity;

import control.LinksManager;

import cylerel.app.R;
import cylerel.shared.web.WebAppUrlData;

import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

import strings.ResourceStrings;

import utils.LogUtils;

import webdrv.RestWebAppType;
import webdrv.WebAppRegistry;

/**
 * Intermediate class for Rest WebApps which rely on WebApp descriptors (links manager).<br>
 * It resolves the landing page for the given RestWebAppType before the actual load.
 */
public class RestWebAppTypedUrlLogic extends RestWebAppUrlLogic {
    /** RestWebAppType determines WebApp landing page */
    public final RestWebAppType webAppType;

    public RestWebAppTypedUrlLogic(RestWebAppUrlLogic.UrlLogicParams urlLogicParams, RestWebAppType restWebAppType) {
        super(urlLogicParams);
        webAppType = restWebAppType;
    }
    /**
     * For Rest + WebAppDescriptor: overriding this allows to process landing page <b>after</b> LinksManager resolves it,
     * but <b>before</b> actual URL load.
     *
     * @param initData landing page initial params from WebApp link manager
     * @return processed initial params ({@code initData} by default), will be placed in {@link #initData} field
     */
    public WebAppUrlData prepareInitData(WebAppUrlData initData) {
        // for override
        return initData;
    }

    /**
     * For Rest + WebAppDescriptor: resolve WebApp landing page via LinksManager.<br>
     * Once WebApp landing page is resolved (or received from cache) this will start basic WebApp loading.
     */
    @Override
    public void start() {
        // On a registry hit the LinksManager request is skipped and loading continues
        // synchronously.
        final WebAppRegistry cachedItem = WebAppRegistry.get(webAppType);
        if (cachedItem == null) {
            LinksManager.instance().requestLinks(webAppType, new LinksCallback() {
                @Override
                public void onError(String errMsg) {
                    // Both failure paths report code 300, which ends up in
                    // params.onSsoRequestFailed.
                    RestWebAppTypedUrlLogic.this.reportError(300, errMsg);
                }

                @Override
                public void onLinks(Map linksMap) {
                    LinkItem desktopLink = LinksManager.findLink(webAppType, linksMap);
                    if (desktopLink != null) {
                        WebAppUrlData newData = WebAppUrlData.fromLink(desktopLink);
                        // The registry keeps the unprocessed descriptor. prepareInitData gets a
                        // clone, so an override that merges data or sets no-SSO does not alter the
                        // cached entry that later starts reuse.
                        WebAppRegistry.put(webAppType, newData);
                        // be cautious - we manipulate the initData field
                        initData = prepareInitData(newData.clone());
                        proceedWithBaseLoad();
                    } else {
                        RestWebAppTypedUrlLogic.this.reportError(300, ResourceStrings.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
                    }
                }
            });
        } else {
            // The cached entry is cloned for the same reason as in the callback path.
            initData = prepareInitData(cachedItem.urlData().clone());
            proceedWithBaseLoad();
        }
    }

    public void proceedWithBaseLoad() {
        // This calls the base start directly, so the link lookup in this class's start is not
        // repeated.
        super.start();
    }

    /**
     * Error handler for Rest webapp
     */
    public void reportError(final int customErrorCode, final String message) {
        // reportError can be called from the links callback. The report is moved to the UI thread.
        // With no activity, the error is only logged and the host is never told.
        Activity act =  params.activity();
        if (act != null) {
            act.runOnUiThread(() -> RestWebAppTypedUrlLogic.this.reportErrorOnUiThread(customErrorCode, message));
        } else {
            LogUtils.logError("Can't handle error processing. Activity is null. Error message: " + message);
        }
    }

    public final void reportErrorOnUiThread(int code, String msg) {
        params.onSsoRequestFailed(code, msg);
    }
}
