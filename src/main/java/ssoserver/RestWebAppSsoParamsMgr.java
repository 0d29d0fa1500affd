package ssoserver;

import android.content.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import control.Control;
import fields.AccountFields;
import handlers.BaseHandler;
import messages.AccountMessage;
import messages.BaseRequest;

/**
 * Single sign-on parameters for the web apps, by SSO type. A request (35=SO, JSON_DATA
 * {"type":"REUTERS2"}) is answered with JSON_DATA {"token", "params":{name:value}}. The last
 * parameters of each type are kept (until reset or a request that clears the cache); listeners
 * waiting for a type are told when they arrive.
 */
public final class RestWebAppSsoParamsMgr {

    public static final String TYPE = "SO";

    /** The SSO services of the web apps. */
    public enum SSOTypeForWebApps {
        REUTERS2, CQE, DAM_SSO;

        /** The CQE service acts for the user, so it needs a read-write session. */
        public boolean needRWAccess() {
            return this == CQE;
        }

        /** SSO is offered unless the session's flags switch it off. */
        public boolean isAllowed() {
            return !control.ControlFlags.isSsoDisabled();
        }
    }

    /** The parameters of one SSO (ssoserver.SsoParams under this class's name). */
    public static class SsoParams extends ssoserver.SsoParams {
        public SsoParams(String token, Map<String, String> params) {
            super(token, params);
        }
    }

    /** The parameters as the listeners get them. */
    public static class Params extends SsoParams {
        public Params(String token, Map<String, String> params) {
            super(token, params);
        }
    }

    /** Gets the parameters of the type asked for, or the error. Override onParams or onParamsReceived. */
    public interface ISsoParametersListener {

        /** Why the parameters could not be had. */
        enum ErrorCode { NOT_CONNECTED, SERVER_ERROR, MISCONFIGURATION }

        default void onParams(SsoParams params) {
            onParamsReceived(params instanceof Params ? (Params) params : new Params(params.getToken(), params.getParams()));
        }

        default void onParamsReceived(Params params) {
        }

        void onError(String error, ErrorCode code);
    }

    private static final Map<SSOTypeForWebApps, Params> cache = new ConcurrentHashMap<>();
    private static final Map<SSOTypeForWebApps, List<ISsoParametersListener>> waiting = new ConcurrentHashMap<>();

    private RestWebAppSsoParamsMgr() {
    }

    public static void requestParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestSsoParams(context, type, listener, false);
    }

    public static void requestSso(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestSsoParams(context, type, listener, false);
    }

    public static void requestSsoParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestSsoParams(context, type, listener, false);
    }

    /** Answers from the kept parameters unless clearCache, else asks the server. */
    public static void requestSsoParams(Context context, final SSOTypeForWebApps type, ISsoParametersListener listener,
            boolean clearCache) {
        if (clearCache) {
            cache.remove(type);
        }
        Params kept = cache.get(type);
        if (kept != null) {
            listener.onParams(kept);
            return;
        }
        final boolean[] first = new boolean[1];
        final List<ISsoParametersListener> list = waiting.compute(type, (k, v) -> {
            List<ISsoParametersListener> w = v != null ? v : new CopyOnWriteArrayList<ISsoParametersListener>();
            first[0] = w.isEmpty();
            w.add(listener);
            return w;
        });
        if (!first[0]) {
            return;
        }
        BaseRequest request = new BaseRequest(TYPE);
        request.initialize();
        request.addField(AccountFields.JSON_DATA.of("{\"type\":\"" + type.name() + "\"}"));
        String id = Control.getInstance().sendMessage(request, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                Map<String, String> params = new LinkedHashMap<>();
                JSONObject p = response.optJSONObject("params");
                if (p != null) {
                    for (Iterator<String> it = p.keys(); it.hasNext();) {
                        String k = it.next();
                        params.put(k, p.optString(k));
                    }
                }
                Params result = new Params(response.optString("token", null), params);
                if (!waiting.remove(type, list)) {
                    return;
                }
                if (result.isValid()) {
                    cache.put(type, result);
                }
                for (ISsoParametersListener x : list) {
                    x.onParams(result);
                }
            }

            @Override
            public void onError(String error) {
                fail(type, list, error, ISsoParametersListener.ErrorCode.SERVER_ERROR);
            }
        });
        if (id == null) {
            fail(type, list, "not connected", ISsoParametersListener.ErrorCode.NOT_CONNECTED);
        }
    }

    private static void fail(SSOTypeForWebApps type, List<ISsoParametersListener> l, String error,
            ISsoParametersListener.ErrorCode code) {
        if (waiting.remove(type, l)) {
            for (ISsoParametersListener x : l) {
                x.onError(error, code);
            }
        }
    }

    /**
     * Sends the request once the type's SSO parameters are had: they (and the token) go with it as
     * query parameters; the request's callback gets the answer, or the failure.
     */
    public static void sendRequestStatic(Context context, SSOTypeForWebApps type, final http.HttpRequest request) {
        requestSso(context, type, new ISsoParametersListener() {
            @Override
            public void onParamsReceived(Params params) {
                android.net.Uri.Builder uri = android.net.Uri.parse(request.url).buildUpon();
                if (params != null) {
                    if (params.getToken() != null) {
                        uri.appendQueryParameter("token", params.getToken());
                    }
                    if (params.getParams() != null) {
                        for (Map.Entry<String, String> e : params.getParams().entrySet()) {
                            uri.appendQueryParameter(e.getKey(), e.getValue());
                        }
                    }
                }
                request.client.execute(request, uri.build().toString(), request.callback);
            }

            @Override
            public void onError(String error, ErrorCode code) {
                request.callback.onError(error);
            }
        });
    }

    public static void removeListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        List<ISsoParametersListener> l = waiting.get(type);
        if (l != null) {
            l.remove(listener);
        }
    }

    /** Forgets the kept parameters and the waiting listeners (logout). */
    public static void reset() {
        cache.clear();
        waiting.clear();
    }
}
