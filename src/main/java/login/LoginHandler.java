package login;

import com.connection.auth2.MobileAuthParams;

import commands.Command;

import fields.AccountFields;

import messages.AccountMessage;

/**
 * Handles the server's answers in the login conversation (wire-format.md, "Session"): a login
 * reply (35=A) with LOGIN_RESULT=1 is a success, with 0 a rejected login (ERROR_CODE, ERROR_TEXT);
 * the logout answer is 35=5. The session side (Control's handler) says what success and failure
 * do. LOGOFF is the handler of the logout request, which has nothing to do on the answer.
 */
public abstract class LoginHandler implements Command {
    /** Message types of the login conversation: login (35=A) and logout (35=5). */
    public static final String LOGIN_TYPE = "A";
    public static final String LOGOFF_TYPE = "5";

    public static final LoginHandler LOGOFF = new LoginHandler() {
        @Override
        public void onLoginSucceeded(AccountMessage reply) {
        }

        @Override
        public void onLoginFailed(String errorCode, String errorText) {
        }
    };

    private volatile MobileAuthParams m_authParams;

    /** The auth parameters the login was sent with. */
    public void setAuthParams(MobileAuthParams authParams) {
        m_authParams = authParams;
    }

    /** The login was accepted: the reply holds SESSION_TOKEN, USER_NAME, FEATURES, ACCOUNT_LIST, SERVER_TIME. */
    public abstract void onLoginSucceeded(AccountMessage reply);

    /** The login was rejected (wrong user name or password, ...) or its request failed. */
    public abstract void onLoginFailed(String errorCode, String errorText);

    /** The server confirmed the logout. */
    public void onLoggedOff() {
    }

    /** Another message of the login conversation (a second factor challenge). */
    public void onAuthMessage(AccountMessage message) {
    }

    /** The user asked to answer the second factor with another device. */
    public void changeDevice() {
    }

    /** The user asked to answer the second factor again. */
    public void retryAuth() {
    }

    @Override
    public void onMessage(AccountMessage message) {
        String type = message.getType();
        if (LOGOFF_TYPE.equals(type)) {
            onLoggedOff();
        } else if (LOGIN_TYPE.equals(type) && AccountFields.LOGIN_RESULT.has(message)) {
            if (AccountFields.LOGIN_RESULT.readBoolean(message)) {
                onLoginSucceeded(message);
            } else {
                onLoginFailed(AccountFields.ERROR_CODE.getString(message), AccountFields.ERROR_TEXT.getString(message));
            }
        } else {
            onAuthMessage(message);
        }
    }

    @Override
    public void onError(String error) {
        onLoginFailed(null, error);
    }
}
