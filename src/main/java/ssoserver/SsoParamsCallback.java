package ssoserver;

import java.util.Map;

/** Gets the SSO token and parameters, or the error text. */
public interface SsoParamsCallback {

    void onSuccess(String token, Map<String, String> params);

    void onError(String message);
}
