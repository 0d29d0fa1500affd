/*
 * Url logic for a typed REST web app. Before the base preparation, it merges extra init data into
 * the resolved data and can mark the data as no-SSO.
 */
package cylerel.activity.webdrv.restapiwebapp;

import webdrv.RestWebAppType;

import cylerel.shared.web.WebAppUrlData;

public abstract class RestWebAppInitDataLogic extends RestWebAppTypedUrlLogic {
    public final WebAppUrlData extraInitData;

    public RestWebAppInitDataLogic(RestWebAppUrlLogic.UrlLogicParams urlLogicParams, RestWebAppType restWebAppType, WebAppUrlData extraInitData) {
        super(urlLogicParams, restWebAppType);
        this.extraInitData = extraInitData;
    }

    @Override
    public WebAppUrlData prepareInitData(WebAppUrlData urlData) {
        // Order matters: the extra data is merged into the resolved data in place, then the no-SSO
        // flag is set, then the base processing runs.
        if (this.extraInitData != null) {
            urlData.merge(this.extraInitData);
        }
        if (skipsSso()) {
            urlData.noSso(true);
        }
        return super.prepareInitData(urlData);
    }

    /**
     * Subclasses return true to force noSso on the prepared data.
     */
    public boolean skipsSso() {
        return false;
    }
}
