/*
 * Subscription behind a REST web-app screen. The constructor fixes initData, overriding it in
 * debug builds that have a custom URL so that SSO is skipped. Each subscribe gets a new url logic
 * from the subclass's createUrlLogic, then prepares and starts it. URL requests from the page go
 * to that logic first and to the base class otherwise. Unsubscribe stops and drops the logic, then
 * passes each registered key to sendSymbol. Keyboard keys build a decimal string in userInput and
 * push it to the web app. Messages from the web app run on the UI thread and update userInput or
 * the fragment's keyboard.
 */
package cylerel.activity.webdrv.restapiwebapp;

import util.StringUtils;

import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.oe2.Oe2KeyboardView;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import control.Control;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import registry.KeyRegistry;

import utils.ClientIdentity;
import utils.LogUtils;

import webdrv.WebCommand;
import webdrv.WebCommandProcessor;
import webdrv.WebDrivenCommand;

/**
 * This is basic Rest WebApp Subscription functionality. So it will do:
 * <li> store basic init data and do basic subscribe & unsubscribe
 * <li> keep keys registered via {@link #addKey(String)}
 * <li> keep the user input from the custom keyboard in {@link #userInput}
 * <li> pass user input messages to the fragment in {@link #handleUserInput(JSONObject, String)}
 *
 * No command is used, so {@link #commandProcessor()} and {@link #webCommand()} return null.
 */
public abstract class RestWebAppBaseSubscription extends WebDrivenSubscription implements KeyRegistry {

    /**
     * Null until onSubscribeImpl and again after unsubscribe; while null, cache and script are
     * both reported as enabled.
     */
    public RestWebAppUrlLogic urlLogic;

    /** @see #addKey(String) */
    public final List<String> registeredLinks = new CopyOnWriteArrayList<>();

    /**
     * Can be null when no custom URL applies and the caller passed null; getInitDataOrDefault
     * covers that case.
     */
    public final WebAppUrlData initData;

    /** Here holding data from custom keyboard. Needed to construct the data according to input from user. */
    public String userInput = "0";

    public RestWebAppBaseSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData newWebAppUrlData) {
        super(subscriptionKey);

        final String customUrl = PersistentConfig.instance.customWebAppUrl();
        // Only debug builds with a non-empty custom URL override the data. The passed object is
        // changed in place, or created when it is null.
        if(ClientIdentity.getInstance().isDebugBuild() && StringUtils.isNotEmpty(customUrl)) {
            // custom url is using NoSSO, no authentication would be used
            if (newWebAppUrlData == null) { // in case there is no data, initialize it
                newWebAppUrlData = new WebAppUrlData();
            }
            newWebAppUrlData.url(customUrl);
            newWebAppUrlData.noSso(true);
            LogUtils.logInfo("RestWebAppSubscription: is using custom URL: " + customUrl + ", it will skip SSO authentication");
        }
        initData = newWebAppUrlData;
    }

    @Override
    public void parseMessages() {
    }

    @Override
    public boolean isPageLoaded() {
        // With no consumer attached, the page counts as not loaded.
        final WebAppHost consumer = consumer();
        return consumer != null && consumer.pageLoaded();
    }

    /**
     *  Initializes {@link #urlLogic} and then starts it.
     */
    @Override
    public void onSubscribeImpl() {
        (urlLogic = createUrlLogic()).prepare();
        urlLogic.start();
    }

    /**
     * Called on every subscribe; the new instance replaces the urlLogic reference.
     */
    public abstract RestWebAppUrlLogic createUrlLogic();

    @Override
    public WebDrivenCommand.Type commandType() {
        return null;
    }

    @Override
    public WebCommand webCommand() {
        return null;
    }

    @Override
    public String processData(JSONObject data) {
        return null;
    }

    public boolean isUrlHandled(String param) {
        return urlLogic != null && urlLogic.handleUrl(param, consumer());
    }

    @Override
    public String processUrl(JSONObject data, String param) throws JSONException {
        // A null result tells the caller that the url logic has already handled the URL.
        return isUrlHandled(param) ? null : super.processUrl(data, param);
    }

    @Override
    public WebCommandProcessor commandProcessor() {
        return null;
    }

    @Override
    public String htmlPage() {
        return null;
    }

    /**
     * Returns true even when there is no consumer to show the error; in that case the error is
     * only logged.
     */
    @Override
    public boolean onSsoRequestFailed(int code, String message) {
        final WebAppHost consumer = consumer();
        if (consumer == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        }
        WebAppHost.showLoadResult(code, message, consumer);
        return true;
    }

    @Override
    public boolean isCacheEnabled() {
        return urlLogic == null || urlLogic.isCacheEnabled();
    }

    @Override
    public boolean isScriptEnabled() {
        return urlLogic == null || urlLogic.isScriptEnabled();
    }

    @Override
    public void unsubscribe() {
        // The url logic is stopped before the keys are sent and the subscription is released.
        if(urlLogic != null) {
            urlLogic.stop();
            urlLogic = null;
        }
        unregisterKeys();
        super.release(true);
    }

    @Override
    public void unregisterKeys() {
        // Each key collected through addKey is passed to sendSymbol.
        for (String key : registeredLinks) { Control.getInstance().sendSymbol(key); }
    }

    @Override
    public void addKey(String data) {
        // Null and empty strings are ignored, and a key already in the list is not added twice.
        if ( StringUtils.isNotEmpty(data)) {
            if ( !registeredLinks.contains(data) ) {
                registeredLinks.add(data);
            }
        }
    }

    @Override
    public void removeKey(String key) {  registeredLinks.remove(key); }

    public void onWebAppReady(String url, Integer errCode) {
        // for overrides
    }

    public WebAppUrlData getInitData() {
        return initData;
    }

    /** @see #initData */
    public WebAppUrlData getInitDataOrDefault() {
        // When initData is null, every call returns a fresh empty object that is not stored.
        return initData != null ? initData : new WebAppUrlData();
    }

    // WebApp API: form the data from custom keyboard by page class.
    public void onKeyboardInput(Oe2KeyboardView.Key key) {
        // keyVal is the key applied to an empty string. A non-empty keyVal is treated as a typed
        // character, and an empty one as an edit applied to the current text.
        String keyVal = key.apply("");
        if (StringUtils.isNotEmpty(keyVal)) {
            // if entered zero, ignore
            if ("0".equals(userInput)) {
                if ("0".equals(keyVal)) {
                    return;
                } else if (".".equals(keyVal)) {
                    userInput = key.apply(userInput);
                } else {
                    userInput = keyVal;
                }
            } else {
                int lastCommaId = userInput.lastIndexOf(".");
                // Example: "12.34" has its dot at index 2, and 2+2=4 is at most the last index 4,
                // so the key is rejected. "12.3" gives 4 <= 3, which is false, so the key is
                // applied.
                if (lastCommaId != -1 && (lastCommaId + 2) <= (userInput.length() - 1)) {
                    // only two decimal digits allowed after comma
                    return;
                }
                userInput = key.apply(userInput);
            }
        } else {
            final String tmp = key.apply(userInput);
            // If the edit empties the text, it resets to "0" so the leading-zero rule above still
            // applies.
            if (StringUtils.isNotEmpty(tmp)) {
                userInput = tmp;
            } else {
                userInput = "0";
            }
        }
        try {
            // Sends {"action":"user_input","data":{"text":userInput}} to the web app.
            JSONObject data = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("text", userInput));
            consumer().sendToWebApp(data.toString());
        } catch (JSONException e) {
            LogUtils.logErrorWithCause("Json containing the data from custom keyboard cannot be created.", e);
        }
    }

    public void sendSelectedOption(String key) {
        try {
            // Same action as keyboard input, but the data carries sel_option_key instead of text.
            JSONObject data = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("sel_option_key", key));
            consumer().sendToWebApp(data.toString());
        } catch (JSONException e) {
            LogUtils.logErrorWithCause("Json containing the data from custom keyboard's wheel cannot be created.", e);
        }
    }

    /**
     * Handles messages from the web app on the UI thread.
     */
    @Override
    public void onMessageFromWebApp(String action, JSONObject data) {
        // Web-app messages can arrive off the UI thread, and handleUserInput touches the
        // fragment's views, so it is posted.
        BaseTwsPlatform.runOnUiThread(() -> handleUserInput(data, action));
    }

    /**
     * Casts the host fragment to RestWebAppFragment. With sel_option_value, only userInput
     * changes. Otherwise text becomes userInput and the keyboard is re-initialised, turned on only
     * for action "user_input_on". optString gives an empty string for missing keys. Null data
     * re-initialises the keyboard with no skin and no options.
     */
    public final void handleUserInput(JSONObject data, String action) {
        final RestWebAppFragment fragment = (RestWebAppFragment) hostFragment();
        if (fragment != null) {
            if (data != null) {
                if (data.has("sel_option_value")) {
                    userInput = data.optString("sel_option_value");
                } else {
                    userInput = data.optString("text");
                    String skinClass = data.optString("skin_class");
                    JSONArray options = data.optJSONArray("options");
                    fragment.initializeUserInput("user_input_on".equals(action), skinClass, options);
                }
            } else {
                fragment.initializeUserInput("user_input_on".equals(action), null, null);
            }
        }
    }
}
