/*
 * Builds a dialog that cannot be cancelled from the title, user name and description set earlier,
 * and reports the user's choice through onCredentials. OK passes the user name, an empty password
 * and the stored tokens. Cancel passes an empty user and password with no tokens.
 */
package tokenauth;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import login.LoginCredentials;

/**
 * Asks the user to confirm a login with the stored tokens (title, user, description). Confirmed:
 * onCredentials gets the user's credentials carrying the tokens; declined: empty credentials.
 */
public abstract class TokenAuthDialog {
    private final LoadedTokenDataList m_tokens;
    private final FragmentActivity m_activity;
    private String m_title;
    private String m_userName;
    private String m_description;

    public TokenAuthDialog(LoadedTokenDataList tokens, FragmentActivity activity) {
        m_tokens = tokens;
        m_activity = activity;
    }

    public abstract void onCredentials(LoginCredentials credentials);

    public void setTitle(String title) {
        m_title = title;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * The setters must run before this, since their values are read here. The message is the user
     * name, then the description on a new line; if there is no user name, it is the description
     * alone. With setCancelable(false), only a button closes the dialog.
     */
    public void show() {
        new AlertDialog.Builder(m_activity)
                .setTitle(m_title)
                .setMessage(m_userName != null ? m_userName + (m_description != null ? "\n" + m_description : "") : m_description)
                .setPositiveButton(android.R.string.ok,
                        (d, w) -> onCredentials(new LoginCredentials(m_userName, "", m_tokens, false)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> onCredentials(new LoginCredentials("", "", null, false)))
                .setCancelable(false)
                .show();
    }
}
