/*
 * Abstract fragment that hosts a REST web app. It reads the web-app URL data from the fragment
 * arguments once and hands it to the subscription that the subclass creates. Once the view exists,
 * it builds the keyboard logic bound to that view and subscription. The subscription's
 * handleUserInput then drives the keyboard through initializeUserInput.
 */
package cylerel.activity.webdrv.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.WebKeyboardLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class RestWebAppFragment<T extends RestWebAppBaseSubscription> extends WebDrivenFragment<T> {
    private WebKeyboardLogic m_webKeyboardLogic;
    private WebAppUrlData m_webappInitData;

    public abstract T newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData initData);

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // createSubscription can run before onCreateGuarded, so it calls init itself. init only
        // parses while the field is still null.
        init();
        return newSubscriptionInstance(subscriptionKey, this.m_webappInitData);
    }

    private void init() {
        if (this.m_webappInitData == null) {
            this.m_webappInitData = WebHtmlUtil.getWebAppUrlData(getArguments());
        }
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        init();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
        super.onViewCreatedGuarded(view, bundle);
        // The keyboard logic exists only after view creation; initializeUserInput needs this step
        // to have run.
        this.m_webKeyboardLogic = new WebKeyboardLogic(view, (RestWebAppBaseSubscription) subscription());
    }

    @Override
    public void onWebappReady(String url, Integer errCode) {
        // The base handling runs first, then the subscription's onWebAppReady hook.
        super.onWebappReady(url, errCode);
        ((RestWebAppBaseSubscription) subscription()).onWebAppReady(url, errCode);
    }

    public WebAppUrlData webappInitData() {
        return this.m_webappInitData;
    }

    public List<String> displayRules() {
        // Returns null when there is no init data or no rules; otherwise a read-only view of the
        // rules list.
        List<String> rules = this.m_webappInitData != null ? this.m_webappInitData.displayRules() : null;
        if (rules == null) {
            return null;
        }
        return Collections.unmodifiableList(rules);
    }

    public void initializeUserInput(boolean userInputOn, String skinClass, JSONArray options) {
        this.m_webKeyboardLogic.init(userInputOn, skinClass, options);
    }
}
