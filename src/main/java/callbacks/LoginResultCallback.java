package callbacks;

import com.connection.auth2.LoadedTokenDataList;

import login.LoginCredentials;

/**
 * Collects what the login form submits (user name, password, whether to keep them, the stored
 * tokens to log in with) and receives the outcome. The session applies the tokens to use
 * (applyTokens), which completes the credentials and reports them to onSuccess. A callback made
 * around another one hands the outcome on to it unless overridden, and shares its stored tokens.
 */
public class LoginResultCallback implements tokens.TokenSession {
    public final LoginResultCallback delegate;
    private String m_username;
    private String m_password;
    private boolean m_saveCredentials;
    private LoadedTokenDataList m_savedTokens;
    private boolean m_paperTrading;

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

    public void setUsername(String username) {
        m_username = username;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public void setSaveCredentials(boolean save) {
        m_saveCredentials = save;
    }

    /** The stored tokens to log in with instead of the form fields; null or empty when there are none. */
    public LoadedTokenDataList getSavedTokens() {
        return m_savedTokens;
    }

    public void setSavedTokens(LoadedTokenDataList savedTokens) {
        m_savedTokens = savedTokens;
    }

    @Override
    public LoadedTokenDataList getTokens() {
        return m_savedTokens;
    }

    public void setPaperTrading(boolean paperTrading) {
        m_paperTrading = paperTrading;
    }

    /** The login goes ahead with these tokens and the entered user name and password. */
    @Override
    public void applyTokens(LoadedTokenDataList tokens) {
        onSuccess(new LoginCredentials(m_username, m_password, tokens, m_paperTrading));
    }
}
