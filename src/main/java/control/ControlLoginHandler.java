package control;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AllocationDataHolder;
import com.connection.connect.BaseConnectLogic;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.activity.login.LoginCallback;
import features.FeatureFlags;
import fields.AccountFields;
import handlers.BaseHandler;
import messages.AccountMessage;
import messages.BaseRequest;

/**
 * The session side of the login conversation: on the server's 35=A success it stores the session
 * (token, user, accounts, flags, server time), marks the session logged in and tells the login
 * callback; on a rejection it tells the callback why.
 */
public class ControlLoginHandler extends login.LoginHandler {

    /** Feature questions (35=FQ, JSON_DATA {"feature","params","cqe"}) answered with JSON_DATA. */
    public static final String FEATURE_TYPE = "FQ";

    private final Control control;
    private final login.LoginCredentials credentials;

    public ControlLoginHandler(Control control, login.LoginCredentials credentials) {
        this.control = control;
        this.credentials = credentials;
        // the server's hello came before this login; its challenge is what the login answers
        dispatch.CommandDispatcher d = control.getDispatcher();
        if (d != null && d.getChallenge() != null) {
            control.sessionChallenge = d.getChallenge();
            control.lastActivityTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setAuthParams(com.connection.auth2.MobileAuthParams authParams) {
        super.setAuthParams(authParams);
        com.connection.auth2.MobileAuthManager.setParams(authParams);
    }

    @Override
    public void onLoginSucceeded(AccountMessage reply) {
        control.sessionToken = AccountFields.SESSION_TOKEN.getString(reply);
        String user = AccountFields.USER_NAME.getString(reply);
        if (user != null) {
            control.userName = user;
        }
        String features = AccountFields.FEATURES.getString(reply);
        control.getStateHolder().apply(features);
        Control.createConfig = control.getStateHolder().has("createConfig");
        Control.extendedLoginSupported = control.getStateHolder().has("extendedLogin");
        FeatureFlags.getInstance().load(featureArray(features));
        FeatureFlags.getInstance().setTransport(ControlLoginHandler::askFeature);
        AllocationDataHolder.setAccounts(AccountFields.ACCOUNT_LIST.getString(reply));
        account.Account first = AllocationDataHolder.getCurrentAccount();
        control.loginAccount = first;
        control.currentAccount = first;
        // the first account of the list is the user's default account (the order ticket's account when none is chosen)
        if (first != null) {
            control.setDefaultAccount(first.getAccountId());
        }
        // the device's identity names the signed-in account ("set by the login"; push registration registers it)
        if (utils.ClientIdentity.getInstance() instanceof utils.AndroidClientIdentity) {
            ((utils.AndroidClientIdentity) utils.ClientIdentity.getInstance()).setAccountNumber(first != null ? first.getAccountId() : null);
        }
        Long serverTime = AccountFields.SERVER_TIME.getLong(reply);
        if (serverTime != null) {
            control.updateServerTimeDiff(serverTime);
        }
        com.connection.auth2.AuthTokenState.setValidated(true);
        control.sessionStartMillis = System.currentTimeMillis();
        control.getSessionTracker().onLogin();
        control.loggedIn = true;
        BaseConnectLogic logic = BaseConnectLogic.getInstance();
        if (logic != null) {
            logic.onLoggedIn();
        }
        control.notifyAccountSelected();
        control.notifyLoginStatus(control.getStateHolder().isReadOnly());
        LoginCallback callback = control.loginCallback;
        if (callback != null) {
            callback.onResult(reply);
            callback.onDone();
        }
        // the user's feature config goes to the user's settings (set up by the callback), where FeaturesHelper reads it
        askFeature(FeatureFlags.CONFIG_KEY, null, null, new ResultCallback<JSONObject>() {
            @Override
            public void done(JSONObject config) {
                cylerel.shared.persistent.AppSettings.INSTANCE.setJsonConfig(config);
                utils.FeaturesHelper.refresh();
            }
        });
    }

    @Override
    public void onLoginFailed(String errorCode, String errorText) {
        control.loggedIn = false;
        LoginCallback callback = control.loginCallback;
        if (callback != null) {
            callback.onLoginRefused(errorCode, errorText != null ? errorText : "login failed" + (errorCode != null ? " (" + errorCode + ")" : ""));
        }
    }

    @Override
    public void onAuthMessage(AccountMessage message) {
        if ("H".equals(message.getType())) {
            control.sessionChallenge = AccountFields.SESSION_CHALLENGE.getString(message);
            control.lastActivityTime = System.currentTimeMillis();
        } else if (LOGIN_TYPE.equals(message.getType())) {
            // a login answer without a result: the server asks a second factor first (the login side reads it)
            control.onServerMessage(message);
        }
    }

    /** The FEATURES list as FeatureFlags.load takes it: [{"key": name, "enabled": true}, ...]. */
    static JSONArray featureArray(String features) {
        JSONArray a = new JSONArray();
        if (features != null) {
            for (String f : features.split(",")) {
                if (!f.trim().isEmpty()) {
                    try {
                        a.put(new JSONObject().put("key", f.trim()).put("enabled", true));
                    } catch (JSONException e) {
                        // a plain name always makes an object
                    }
                }
            }
        }
        return a;
    }

    /** Sends a feature question to the server (FeatureFlags.Transport). */
    static void askFeature(String featureKey, Map<String, String> params, String cqeKey, ResultCallback<JSONObject> reply) {
        BaseRequest request = new BaseRequest(FEATURE_TYPE);
        request.initialize();
        try {
            JSONObject o = new JSONObject().put("feature", featureKey).putOpt("cqe", cqeKey);
            if (params != null) {
                o.put("params", new JSONObject(params));
            }
            request.addField(AccountFields.JSON_DATA.of(o.toString()));
        } catch (JSONException e) {
            reply.onError(e.getMessage());
            return;
        }
        String id = Control.getInstance().sendMessage(request, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                reply.onResult(response);
            }

            @Override
            public void onError(String error) {
                reply.onError(error);
            }
        });
        if (id == null) {
            reply.onError("not connected");
        }
    }
}
