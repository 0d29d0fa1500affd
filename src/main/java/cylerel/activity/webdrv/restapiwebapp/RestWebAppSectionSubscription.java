/*
 * Subscription for one REST web-app section in contract details. The constructor builds the URL
 * data (type, conid, contract key, and the section URL or a debug custom URL without SSO) and
 * creates the url logic once. Each subscribe starts that logic and each unsubscribe stops it.
 * Subscribing needs the section enabled, a conid set and a non-empty section key. ssoPending
 * starts true, is cleared on SSO failure and set again on a loaded status; the presenter uses it
 * for the show-more link.
 */
package cylerel.activity.webdrv.restapiwebapp;

import android.app.Activity;
import android.content.Intent;

import control.Record;

import util.StringUtils;

import app.broker.AppServices;

import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.SectionInfo;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.web.WebAppUrlData;

import section.WebSectionSubscription;

import org.json.JSONException;
import org.json.JSONObject;


import utils.ClientIdentity;
import utils.LogUtils;

import webapp.SectionWebAppHost;

import webdrv.WebAppStatus;
import webdrv.WebCommand;
import webdrv.WebDrivenCommand;

/**
 * Subscription of a Rest WebApp contract details section; loads the section page for the current conid.
 */
public class RestWebAppSectionSubscription extends WebSectionSubscription {

    /**
     * Null until setConId is called; canSubscribe stays false while it is null.
     */
    public Integer conId;
    public final SectionInfo sectionInfo;
    public final RestWebAppSectionUrlLogic urlLogic;
    public final Record record;
    public boolean enabled;
    public boolean ssoPending = true;
    public String conidEx;

    public RestWebAppSectionSubscription(SectionInfo sectionInfo, boolean enabled, Record record) {
        super(sectionInfo.id());
        this.sectionInfo = sectionInfo;
        this.enabled = enabled;
        this.record = record;

        final SectionInfo.WebDrivenInfo webDrivenInfo = sectionInfo.webDrivenInfo();
        // conId has not been set yet at this point, so the URL data gets a null conid; the url
        // logic reads the live value through conid().
        WebAppUrlData newUrlData = new WebAppUrlData().typeId(webDrivenInfo.typeId()).conid(getConId())
                .contractKey(record.contractKey());
        final String customUrl = PersistentConfig.instance.customWebAppUrl();
        if(ClientIdentity.getInstance().isDebugBuild() && StringUtils.isNotEmpty(customUrl)) {
            newUrlData.url(customUrl);
            // custom url is using NoSSO, no authentication would be used
            newUrlData.noSso(true);
            LogUtils.logInfo("RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
        } else {
            newUrlData.url(webDrivenInfo.url());
        }
        // Created once in the constructor; the same instance is started and stopped across
        // subscribe cycles.
        this.urlLogic = createSectionUrlLogic(newUrlData);
    }

    public RestWebAppSectionUrlLogic createSectionUrlLogic(WebAppUrlData newUrlData) {
        return new RestWebAppSectionUrlLogic(newUrlData, this);
    }

    public Integer getConId() {
        return conId;
    }

    public void setConId(Integer conId) {
        this.conId = conId;
    }

    /** The contract's conidEx string the section is shown for (empty until the screen sets it). */
    public String getConidEx() {
        return conidEx;
    }

    public void setConidEx(String conidEx) {
        this.conidEx = conidEx;
    }

    public boolean isSsoPending() {
        return ssoPending;
    }

    @Override
    public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public boolean onWebAppStatus(WebAppStatus status) {
        if (status.isLoaded()) {
            // Set before delegating, so any loaded status makes SSO pending again, even after an
            // earlier failure. The page state is only updated when the base class handled the
            // status.
            ssoPending = true;
        }
        boolean handled = super.onWebAppStatus(status);
        if (handled) {
            WebDrivenSubscription.updatePageState(true, consumer());
        }
        return handled;
    }

    @Override
    public String utag() {
        // The section id suffix gives each section its own tag: base tag T and section id S give
        // T_S.
        return super.utag() + "_" + sectionId;
    }

    @Override
    public boolean canSubscribe() {
        return super.canSubscribe() && enabled
                && getConId() != null
                && !StringUtils.isEmpty(sectionKey());
    }

    @Override
    public boolean onSsoRequestFailed(int code, String message) {
        // Cleared first, so the show-more link hides even without a consumer. Unlike the base REST
        // subscription, this returns false when there is no consumer.
        ssoPending = false;
        final SectionWebAppHost consumer = (SectionWebAppHost) consumer();
        if (consumer == null) {
            LogUtils.logError("RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found");
            return false;
        }

        WebAppHost.showLoadResult(code, message, consumer);
        return true;
    }

    @Override
    public void parseMessages() {
    }

    @Override
    public String htmlPage() {
        // The page name gets an .html suffix: "summary" becomes "summary.html".
        return sectionInfo.pageName() + ".html";
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + sectionInfo.id() + ";conidForURL=" + getConId();
    }

    @Override
    public WebDrivenCommand.Type commandType() {
        return WebDrivenCommand.Type.FUNDUMENTALS;
    }

    @Override
    public WebCommand webCommand() {
        return null;
    }

    @Override
    public void onSubscribeImpl() {
        LogUtils.logWithFlag(toString() +  ".onSubscribeImpl", true);
        urlLogic.start();
    }

    @Override
    public String loggerName() {
        return "RestWebAppSectionSubscription";
    }

    @Override
    public void unsubscribe() {
        LogUtils.logWithFlag("RestWebAppSectionSubscription.unsubscribe", true);
        urlLogic.stop();
        super.release(true);
    }

    @Override
    public String processUrl(JSONObject data, String param) throws JSONException {
        // A URL taken by the url logic returns null; any other URL goes to the base processing.
        if (urlLogic.handleUrl(param, consumer())) {
            return null;
        }
        return super.processUrl(data, param);
    }

    @Override
    public void onParamChanged(String name, String value) {
        // A parameter whose name equals this section's key is ignored; every other parameter goes
        // to the base class.
        if (!LogUtils.isEqual(sectionKey(), name)) { super.onParamChanged(name, value); }
    }


    public void openMoreUrl(String sectionTitle) {
        Activity activity = activity();
        // Nothing opens when the activity is gone or destroyed.
        if(activity == null || activity.isDestroyed()) {
            logger().err(".openMoreUrl: activity is null OR already destroyed");
            return;
        }
        final String symbol = sectionInfo.webDrivenInfo().symbol();
        final Integer conId = getConId();
        logger().log(String.format("RestWebAppSectionSubscription.openMoreUrl %s (%s)", symbol, conId));
        // Builds the intent from the symbol, conid, contract description, contract key and section
        // title. A non-null intent is started for a FUNDAMENTALS result.
        Intent intent = AppServices.getOrderIntents().intentFor(activity, symbol, conId, record.contractDescription(), new String[] {record.contractKey()}, sectionTitle, "CD", null);
        if(intent != null) {
            activity.startActivityForResult(intent, RequestCodes.FUNDAMENTALS);
        } else {
            logger().err(".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing.");
        }
    }

    /**
     * Only sets the flag; the presenter subscribes separately when a section becomes enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Inner, not static, so conid() reads the outer subscription's current conId on every call.
     * URL params are injected by replacement, and the web app runs embedded.
     */
    public class RestWebAppSectionUrlLogic extends RestWebAppUrlLogic {
        public RestWebAppSectionUrlLogic(WebAppUrlData urlData, RestWebAppUrlLogic.UrlLogicParams params) {
            super(urlData, params);
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod urlParamInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public Integer conid() {
            return getConId();
        }

        @Override
        public boolean isEmbedded() {
            return true;
        }
    }
}
