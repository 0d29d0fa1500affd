package webdrv;

/**
 * How a web app is served: by the IServer gateway or by the rest API, and whether it loads with an
 * SSO token.
 */
public enum WebAppType {
    IServer(false),
    IServer_SSO_JSI(true),
    RestApi_SSO(true),
    RestApi_READYMSG(false);

    private final boolean m_needSSOToken;

    WebAppType(boolean needSSOToken) {
        m_needSSOToken = needSSOToken;
    }

    public boolean needSSOToken() {
        return m_needSSOToken;
    }
}
