package cylerel.activity.webdrv;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import control.Control;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import cylerel.shared.activity.base.BaseSubscription;
import webdrv.WebAppLoadData;
import webdrv.WebAppStatus;
import webdrv.WebCommand;
import webdrv.WebCommandProcessor;
import webdrv.WebDrivenCallback;
import webdrv.WebDrivenCommand;
import webdrv.WebDrivenRequest;

/**
 * The subscription behind a web-driven screen (WebAppHost, usually a WebDrivenFragment). It
 * carries messages both ways:
 * <li> from the web app: {"action", "data"} text handed to {@link #onWebAppMessage(String)}; the
 * url action goes to processUrl, actions the screen handles itself (getSupportedActions) to
 * onMessageFromWebApp, the rest through preProcessSentData to the server (WebDrivenRequest, 35=WJ);
 * <li> from the server: the messages of the web app's command (WebDrivenCommand of commandType(),
 * {"T": type, "P": payload}) go through preProcessReceivedData to the web app.
 * A page the subscription names (getPageUrl, getHtmlFileName) is loaded from the server's web-app
 * address when it subscribes; subclasses that load a url (RestWebAppBaseSubscription) start in
 * onSubscribeImpl and load through {@link #loadWebApp(WebAppLoadData)}.
 */
public abstract class WebDrivenSubscription extends cylerel.shared.activity.base.StatefulSubscriptionActivity implements RestWebAppUrlLogic.UrlLogicParams {

    private static final AtomicInteger s_requestIds = new AtomicInteger();

    /** The hooks a screen runs when its web app is shown. */
    public static class WebAppCallbacks {
        private final List<Runnable> m_onShown = new ArrayList<>();

        public WebAppCallbacks onShown(Runnable r) {
            m_onShown.add(r);
            return this;
        }

        public void shown() {
            for (Runnable r : m_onShown) {
                r.run();
            }
        }
    }

    private final String m_webAppId = Integer.toString(s_requestIds.incrementAndGet());
    private final WebappMenuStateHolder m_menuState = new WebappMenuStateHolder();
    private WebCommand m_command;
    private WebDrivenCommand m_serverCommand;
    private WebAppCallbacks m_callbacks;
    private String m_url;
    private volatile boolean m_backEnabled = true;
    /** Set while the web app is initialized (initWebApp .. releaseWebApp). */
    public final AtomicBoolean initialized = new AtomicBoolean();
    private int m_dataVersion;

    /** The configure menu state the web app asked for, kept for the screen to show. */
    public static class WebappMenuStateHolder {
        private volatile WebappConfigureMenuState m_state = WebappConfigureMenuState.CLOSED;

        public void update(WebappConfigureMenuState state) {
            m_state = state == null ? WebappConfigureMenuState.CLOSED : state;
        }

        public WebappConfigureMenuState get() {
            return m_state;
        }
    }

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    // ---- what subclasses name

    public WebDrivenCommand.Type getCommandType() {
        return null;
    }

    public WebDrivenCommand.Type commandType() {
        return getCommandType();
    }

    public WebCommand createCommand() {
        return null;
    }

    public WebCommand createWebCommand() {
        return createCommand();
    }

    /** The web app's start command (created once). */
    public WebCommand webCommand() {
        if (m_command == null) {
            m_command = createWebCommand();
        }
        return m_command;
    }

    public WebCommand createPayload() {
        return webCommand();
    }

    public WebCommandProcessor commandProcessor() {
        return null;
    }

    public String htmlPage() {
        return null;
    }

    public String getHtmlFileName() {
        return htmlPage();
    }

    public String getUrlPath() {
        return null;
    }

    public String getPageUrl() {
        return getUrlPath();
    }

    public List getNativeButtons() {
        return new ArrayList();
    }

    public List getPipFeatures() {
        return new ArrayList();
    }

    public void parseMessages() {
    }

    public boolean isPageLoaded() {
        WebAppHost host = consumer();
        return host != null && host.pageLoaded();
    }

    public boolean isRollover() {
        return false;
    }

    public void applyFeatures(ActivityFeatures features) {
    }

    public WebAppCallbacks createWebAppCallbacks() {
        return new WebAppCallbacks();
    }

    public WebAppCallbacks webAppCallbacks() {
        if (m_callbacks == null) {
            m_callbacks = createWebAppCallbacks();
        }
        return m_callbacks;
    }

    // ---- the host

    /** The screen showing the web app: the bound fragment, else the activity, when it is a WebAppHost. */
    public WebAppHost consumer() {
        Object f = fragment();
        if (f instanceof WebAppHost) {
            return (WebAppHost) f;
        }
        Activity a = activity();
        return a instanceof WebAppHost ? (WebAppHost) a : null;
    }

    public WebAppHost webAppHost() {
        return consumer();
    }

    public WebAppHost getWebAppHost() {
        return consumer();
    }

    public Object hostFragment() {
        return fragment();
    }

    /** The screen features of the bound fragment (its getFragment() is the Fragment). */
    public ActivityFeatures fragmentProvider() {
        return fragment();
    }

    /** The web app's host while one is attached. */
    public WebAppHost webApp() {
        return consumer();
    }

    /** Runs the task on the UI thread, after what is queued there. */
    public void scheduleTask(Runnable task) {
        m_uiHandler.post(task);
    }

    public void runInUiThread(Runnable task) {
        runOnUi(task);
    }

    /** The web view went to another url than the one loaded (a link in the page); the web app's screen may react. */
    public void onUrlChanged(String url) {
    }

    /** The web view's cache and script settings: what the url logic allows (both on without one). */
    public boolean isCacheEnabled() {
        return true;
    }

    public boolean isScriptEnabled() {
        return true;
    }

    /** Brings the screen up to date: its subscription subscribes again. */
    public void refreshActivity(BaseActivity<?> activity) {
        BaseSubscription subscription = activity.getSubscription();
        if (subscription != null) {
            subscription.resubscribe();
        }
    }

    /** Loads the web app's page again. */
    public void reloadWebApp() {
        WebAppHost host = consumer();
        if (host != null && host.webView() != null) {
            setLoadingState(true, host);
            host.webView().reload();
        }
    }

    /** The screen hosting the web app: the bound fragment, or the activity with the features. */
    public ActivityFeatures getHostActivity() {
        return getActivityFeatures();
    }

    public void attachActivity(BaseActivity a) {
        attachActivity((Activity) a);
    }

    public WebappMenuStateHolder webappMenuState() {
        return m_menuState;
    }

    // ---- identity and data version

    public String webAppId() {
        return m_webAppId;
    }

    public String requestId() {
        return m_webAppId + "_" + s_requestIds.incrementAndGet();
    }

    public String protocolVersion() {
        return "1";
    }

    public String getVersion() {
        return protocolVersion();
    }

    public String webAppVersion() {
        return protocolVersion();
    }

    /** The session the server command of this web app belongs to. */
    public String getSessionStrategy() {
        return webAppId();
    }

    /** The web app's key on the server: the subscription key. */
    public String getCommandKey() {
        return key().asString();
    }

    public String getStorageKey() {
        return getCommandKey();
    }

    public int getDataVersion() {
        return m_dataVersion;
    }

    /** Starts a new data version (the web app drops data of older versions). */
    public void resetData() {
        m_dataVersion++;
    }

    public boolean initialized() {
        return initialized.get();
    }

    /** The contract key of a web app's "conid@exchange" sub key. */
    public ConidKey createConidKey(String subKey) {
        return new ConidKey(subKey);
    }

    /** The contract details screen data of a contract the web app names. */
    public ContractDetailsData createContractDetails(String extSub, String sectype) {
        ConidKey key = createConidKey(extSub);
        if (sectype != null && key.getSecType() == null) {
            key.setSecType(sectype);
        }
        return new ContractDetailsData(key);
    }

    public String getUrl() {
        return m_url;
    }

    /** The web app's settings stored on the device under getStorageKey(); null when none. */
    public String loadLocalSettings() {
        String key = getStorageKey();
        if (key == null || key.isEmpty() || cylerel.shared.persistent.PersistentConfig.instance == null) {
            return null;
        }
        return cylerel.shared.persistent.PersistentConfig.instance.getStringOrDefault(key, null);
    }

    /** Stores the settings of a "save_settings_local" message (its data) under getStorageKey(). */
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {
        String key = getStorageKey();
        JSONObject data = rawMessage.optJSONObject("data");
        if (key != null && !key.isEmpty() && data != null && cylerel.shared.persistent.PersistentConfig.instance != null) {
            cylerel.shared.persistent.PersistentConfig.instance.putString(key, data.toString());
        }
        return null;
    }

    // ---- life cycle

    @Override
    public void onSubscribe() {
        initWebApp();
        onSubscribeImpl();
        onStart();
    }

    public void onSubscribeImpl() {
        loadPage();
        subscribeData();
    }

    /** Loads the page the subscription names (getPageUrl, else getHtmlFileName) from the server's web-app address. */
    private void loadPage() {
        String page = getPageUrl() != null ? getPageUrl() : getHtmlFileName();
        com.connection.connect.BaseConnectLogic server = com.connection.connect.BaseConnectLogic.getInstance();
        if (page != null && server != null && server.serverAddress() != null) {
            String scheme = server.isSecureConnectSuppressed() ? "http://" : "https://";
            loadWebApp(new WebAppLoadData(scheme + server.serverAddress() + "/webapp/" + page));
        }
    }

    public void onStart() {
    }

    public void onResumeIfSupported() {
        refreshContent();
    }

    public void refreshContent() {
    }

    @Override
    public void onUnsubscribe() {
        releaseWebApp();
    }

    public void initWebApp() {
        initialized.set(true);
    }

    public void releaseWebApp() {
        initialized.set(false);
        if (m_serverCommand != null) {
            Control.getInstance().unsetCommand(m_serverCommand);
            m_serverCommand.callback(null);
            m_serverCommand = null;
        }
    }

    /** Stops the web app; with unsubscribeBase the base subscription is stopped too. */
    public void release(boolean unsubscribeBase) {
        releaseWebApp();
        if (unsubscribeBase) {
            super.unsubscribe();
        }
    }

    /** Opens the web app's command on the server: its messages come to preProcessReceivedData. */
    public void subscribeData() {
        WebDrivenCommand.Type type = commandType();
        if (type == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            populateRequest(request, new JSONObject());
            m_serverCommand = new WebDrivenCommand(getCommandKey(), webAppId(), type.type());
            m_serverCommand.callback(new WebDrivenCallback() {
                @Override
                public void onWebDrivenData(String data) {
                    onServerData(data);
                }

                @Override
                public void onWebDrivenError(String error) {
                    errorHandle(500, error);
                }
            });
            Control.getInstance().sendMessage(
                    WebDrivenRequest.create(getCommandKey(), request.toString(), type.type(), false), m_serverCommand);
            // a standing command: the server's later messages still reach it once an error reply drops the request
            Control.getInstance().setCommand(m_serverCommand);
        } catch (JSONException e) {
            logger().err(".subscribeData: " + e.getMessage(), e);
        }
    }

    /** The request that opens the command: id, version and the web command's payload. */
    public void populateRequest(JSONObject request, JSONObject extra) throws JSONException {
        request.put("id", webAppId());
        request.put("V", getDataVersion());
        WebCommand command = webCommand();
        if (command != null) {
            command.populate(request);
            command.putCexField(extra);
        }
        if (extra.length() > 0) {
            request.put("extra", extra);
        }
    }

    private void onServerData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            WebCommand command = webCommand();
            if (command != null && json.has("P")) {
                JSONObject payload = json.optJSONObject("P");
                if (payload != null) {
                    command.consumePayload(payload);
                }
            }
            String forWebApp = preProcessReceivedData(json);
            if (forWebApp != null) {
                onWebAppData(new JSONObject(forWebApp));
            }
        } catch (JSONException e) {
            logger().err(".onServerData: " + e.getMessage() + " in " + data);
        }
    }

    /** The text of a server message for the web app; null drops it. */
    public String preProcessReceivedData(JSONObject json) {
        return json.toString();
    }

    public void onWebAppData(JSONObject json) {
        WebAppHost host = consumer();
        if (host != null) {
            sendToWebApp(json, host);
        }
    }

    // ---- messages from the web app

    /** A message of the web app's bridge; the answer to give the page, or null. */
    public String onWebAppMessage(String raw) {
        try {
            JSONObject rawMessage = new JSONObject(raw);
            String action = rawMessage.optString("action", null);
            // the page's url and load messages reach the base whatever a subclass does with its own actions
            if ("url".equals(action) || "open_url".equals(action)) {
                JSONObject data = rawMessage.optJSONObject("data");
                String url = data != null ? data.optString("url", null) : rawMessage.optString("data", null);
                return processUrl(rawMessage, url);
            }
            if ("ready".equals(action) || "loaded".equals(action)) {
                JSONObject data = rawMessage.optJSONObject("data");
                final String name = data != null ? data.optString("name", null) : null;
                final Integer version = data != null && data.has("version") ? data.optInt("version") : null;
                runOnUi(() -> onPageLoaded(name, version));
                return null;
            }
            return processRawMessage(rawMessage, action);
        } catch (JSONException e) {
            logger().err(".onWebAppMessage: " + e.getMessage() + " in " + raw);
            return null;
        }
    }

    public String processRawMessage(JSONObject rawMessage, String action) {
        return processWebAppMessage(rawMessage, action);
    }

    public String processWebAppMessage(JSONObject rawMessage, String action) {
        return handleMessage(rawMessage, action);
    }

    public String handleMessage(JSONObject rawMessage, String action) {
        try {
            if (action != null && getSupportedActions().contains(action)) {
                onMessageFromWebApp(action, rawMessage.optJSONObject("data"));
                return null;
            }
            String answer = onWebMessage(rawMessage, action);
            if (answer != null) {
                return answer;
            }
            WebCommandProcessor processor = commandProcessor();
            if (processor != null) {
                String reply = processor.processCommand(action, rawMessage.optJSONObject("data"));
                if (reply != null) {
                    return reply;
                }
            }
            String toServer = preProcessSentData(rawMessage, action);
            if (toServer != null) {
                sendToServer(toServer);
            }
            return null;
        } catch (JSONException e) {
            logger().err(".handleMessage " + action + ": " + e.getMessage());
            return null;
        }
    }

    /** The actions the screen handles itself (onMessageFromWebApp). */
    public List<String> getSupportedActions() {
        List<String> actions = new ArrayList<>();
        actions.add("user_input_on");
        actions.add("user_input_off");
        return actions;
    }

    public void onMessageFromWebApp(String action, JSONObject data) {
    }

    /** A page message of the given type for the screen itself; the answer to the page, or null. */
    public String onWebMessage(JSONObject message, String type) {
        return null;
    }

    /** The text to send to the server for a web app message; null when handled here. */
    public String preProcessSentData(JSONObject in, String action) throws JSONException {
        return preProcessCustomSentData(in, action);
    }

    public String preProcessCustomSentData(JSONObject in, String action) throws JSONException {
        JSONObject reply = new JSONObject();
        fillReply(reply, in);
        return reply.toString();
    }

    /** The message to the server: the web app's data with its id and action. */
    public void fillReply(JSONObject reply, JSONObject parsed) throws JSONException {
        reply.put("id", webAppId());
        if (parsed.has("action")) {
            reply.put("action", parsed.get("action"));
        }
        JSONObject payload = parsed.optJSONObject("data");
        if (payload != null) {
            addPayload(payload, reply);
        }
    }

    public void addPayload(JSONObject payload, JSONObject wrapper) throws JSONException {
        wrapper.put("P", payload);
    }

    public String extractPayload(JSONObject json) {
        JSONObject p = json.optJSONObject("P");
        return p != null ? p.toString() : null;
    }

    private void sendToServer(String json) {
        WebDrivenCommand.Type type = commandType();
        if (type != null) {
            Control.getInstance().sendMessage(WebDrivenRequest.create(getCommandKey(), json, type.type(), false), null);
        }
    }

    public String processData(JSONObject data) {
        return null;
    }

    /** A url the web app asks to open: the default opens nothing and answers nothing. */
    public String processUrl(JSONObject data, String param) throws JSONException {
        if (param != null) {
            processUrlData(data);
        }
        return null;
    }

    public void processUrlData(JSONObject urlData) {
        webAppCallbacks().shown();
    }

    public boolean shouldHandleUrl(WebAppHost host, String url) {
        return false;
    }

    public void sendOpenVideoRequest(JSONObject openWebApp, JSONObject c) throws JSONException {
        openWebApp.put("video", c);
    }

    // ---- to the web app

    public JSONObject createMessage(String action) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", action);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return msg;
    }

    public void sendToWebApp(JSONObject json) {
        sendToWebApp(json, consumer());
    }

    public void sendToWebApp(JSONObject json, WebAppHost host) {
        sendToWebApp(json.toString(), host);
    }

    public void sendToWebApp(String msg, WebAppHost host) {
        if (host != null) {
            host.sendToWebApp(msg);
        }
    }

    public boolean directSendMessageToWebApp(String data) {
        WebAppHost host = consumer();
        if (host == null) {
            return false;
        }
        host.sendToWebApp(data);
        return true;
    }

    public boolean directSendJsonToWebApp(JSONObject json) {
        return directSendMessageToWebApp(json.toString());
    }

    /** What a back press sends to the web app. */
    public BackPressMessage getBackPressMessage() {
        return new BackPressMessage(createMessage("back").toString());
    }

    /** Sends the back message to the web app (while back is enabled). */
    public void navigateBack() {
        if (m_backEnabled) {
            directSendMessageToWebApp(getBackPressMessage().getAction());
        }
    }

    public void setBackEnabled(boolean enabled) {
        m_backEnabled = enabled;
    }

    public boolean isBackEnabled() {
        return m_backEnabled;
    }

    // ---- loading

    /** Loads the url into the host's web view (UrlLogicParams). */
    @Override
    public boolean loadWebApp(WebAppLoadData data) {
        WebAppHost host = consumer();
        if (host == null || data == null) {
            return false;
        }
        m_url = data.getUrl();
        // The url logic answers on the thread the SSO / links reply came on; views change on the UI thread.
        runOnUi(() -> {
            setLoadingState(true, host);
            host.loadWebViewData(data);
        });
        return true;
    }

    public void onPageLoaded(String appName, Integer version) {
        WebAppHost host = consumer();
        if (host != null) {
            setLoadingState(false, host);
            host.onWebappReady(appName, version);
        }
        onWebAppStatus(new WebAppStatus(true, 200, appName));
    }

    /** The web app's load result; true when shown to the user. */
    public boolean onWebAppStatus(WebAppStatus status) {
        if (status.isLoaded()) {
            webAppCallbacks().shown();
            return true;
        }
        return errorHandle(status.errorCode(), status.message());
    }

    @Override
    public boolean onSsoRequestFailed(int code, String message) {
        return errorHandle(code, message);
    }

    public boolean errorHandle(int code, String message) {
        logger().err(".errorHandle " + code + ": " + message);
        WebAppHost host = consumer();
        if (host == null) {
            return false;
        }
        // A server's error comes on the connection's thread; views change on the UI thread.
        runOnUi(() -> WebAppHost.showLoadResult(code, message, host));
        return true;
    }

    /** A configuration the web app reports as done for the account (config.ConfigEventListener). */
    public void handleConfigMessage(String accountId, String msgType, String msg) {
        logger().log(".handleConfigMessage " + msgType + " account=" + accountId + " " + msg);
    }

    /** The configurations of a finished (or aborted) batch are in force: the content is reloaded with them. */
    public void applyConfigs(java.util.Collection<String> configTypes) {
        if (configTypes != null && !configTypes.isEmpty()) {
            refreshContent();
        }
    }

    public void onActivityNavigate(BaseActivity activity) {
    }

    /** Whether the screen stays open when the web app finishes. */
    public boolean keepOpen() {
        return false;
    }

    public void finishWebApp(BaseActivity activity) {
        if (activity != null && !keepOpen()) {
            if (activity instanceof cylerel.activity.base.WebAppActivityFinisher) {
                ((cylerel.activity.base.WebAppActivityFinisher) activity).finishWebAppActivity();
            } else {
                activity.finish();
            }
        }
    }

    /** Shows or hides the loading views of the host. */
    public static void setLoadingState(boolean loading, WebAppHost host) {
        if (host == null) {
            return;
        }
        cylerel.shared.util.BaseUIUtil.setVisible(host.loadingSign(), loading);
        if (host.loadingProgressBar() != null) {
            cylerel.shared.util.BaseUIUtil.setVisible(host.loadingProgressBar(), loading);
        }
        if (host.webView() != null) {
            cylerel.shared.util.BaseUIUtil.setVisible(host.webView(), !loading);
        }
    }

    public static void updatePageState(boolean loaded, WebAppHost host) {
        setLoadingState(!loaded, host);
    }
}
