package callbacks;

import login.LoginCredentials;

/**
 * Collects what the login form submits (user name, password, whether to keep them) and receives
 * the outcome. A callback made around another one hands the outcome on to it unless overridden,
 * and shares its form values.
 */
public class LoginResultCallback {
    public final LoginResultCallback delegate;
    private String m_username;
    private String m_password;
    private boolean m_saveCredentials;
    private String m_savedTokens;

    public LoginResultCallback() {
        this(null);
    }

    public LoginResultCallback(LoginResultCallback delegate) {
        this.delegate = delegate;
        if (delegate != null) {
            m_savedTokens = delegate.getSavedTokens();
        }
    }

    public void onSuccess(LoginCredentials credentials) {
        if (delegate != null) {
            delegate.onSuccess(credentials);
        }
    }

    public void onFailure() {
        if (delegate != null) {
            delegate.onFailure();
        }
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public boolean isSaveCredentials() {
        return m_saveCredentials;
    }

    public void setSaveCredentials(boolean save) {
        m_saveCredentials = save;
    }

    /** The stored tokens to log in with instead of the form fields; null or empty when there are none. */
    public String getSavedTokens() {
        return m_savedTokens;
    }

    public void setSavedTokens(String savedTokens) {
        m_savedTokens = savedTokens;
    }
}
