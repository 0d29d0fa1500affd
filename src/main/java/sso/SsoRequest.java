package sso;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.selectcontract.ResultCallback;
import http.HttpClient;
import http.HttpTask;
import ssoserver.RestWebAppSsoParamsMgr;

/**
 * Asks the referral service for the account's friend referral code once the SSO parameters are
 * there (it is the listener given to RestWebAppSsoParamsMgr): a POST of {"acctId"} signed with the
 * SSO token, answered with {"referralCode"}. The code or the failure goes to the callback, unless
 * the request was cancelled first.
 */
public class SsoRequest implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public static final String REFERRAL_CODE_URL = "https://api.broker.example/tws.proxy/referral/code";

    private final String m_body;
    private final ResultCallback<String> m_callback;
    private volatile boolean m_cancelled;

    public SsoRequest(String accountId, ResultCallback<String> callback) throws JSONException {
        m_body = new JSONObject().put("acctId", accountId).toString();
        m_callback = callback;
    }

    @Override
    public void onParams(RestWebAppSsoParamsMgr.SsoParams params) {
        if (m_cancelled) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (params != null && params.getToken() != null) {
            headers.put("Authorization", "Bearer " + params.getToken());
        }
        HttpClient client = HttpClient.getInstance();
        client.execute(new HttpTask(client, REFERRAL_CODE_URL, m_body, "POST", headers, null), new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                onReply(new String((byte[]) data, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(String error) {
                failed(error);
            }
        });
    }

    private void onReply(String reply) {
        if (m_cancelled) {
            return;
        }
        String code;
        try {
            code = new JSONObject(reply).optString("referralCode", "");
        } catch (JSONException e) {
            code = "";
        }
        if (code.isEmpty()) {
            failed("no referral code in the reply");
        } else {
            m_callback.onSuccess(code);
        }
    }

    @Override
    public void onError(String error, ErrorCode code) {
        failed(error + " (" + code + ")");
    }

    private void failed(String error) {
        if (!m_cancelled) {
            m_callback.onError(error);
        }
    }

    /** Later answers are dropped (the screen stopped). */
    public void cancel() {
        m_cancelled = true;
    }
}
