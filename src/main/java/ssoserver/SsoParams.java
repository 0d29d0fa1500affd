package ssoserver;

import java.util.Collections;
import java.util.Map;

/** Single sign-on parameters of a web app: the token and the extra parameters to pass on. */
public class SsoParams {

    private final String token;
    private final Map<String, String> params;

    public SsoParams(String token, Map<String, String> params) {
        this.token = token;
        this.params = params == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(params);
    }

    public boolean isValid() {
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
