package cylerel.shared.activity.login;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionTokenType;

import core.ConnectionMessage;

import cylerel.activity.selectcontract.ResultCallback;

import java.util.List;

/**
 * Adds a completion hook, onDone, to the result callback.
 */
public interface LoginCallback extends ResultCallback {
    void onDone();

    // What control.Control asks and tells the login side during a login.

    void runOnUi(Runnable runnable);

    boolean isReconnecting();

    boolean isLoggingIn();

    boolean isReconnectAllowed();

    boolean isSecureReconnectSupported();

    boolean hasPermanentToken();

    boolean hasTstToken();

    boolean usePermanentToken();

    boolean canUsePermanentToken();

    boolean canUseTstToken();

    XYZSessionTokenType getTstTokenType();

    List<TokenData> loadKeyTokens(LoadedTokenDataList.ReadTokensMode mode);

    void onRedirect(String hostPort);

    void onServerMessage(ConnectionMessage message, MobileAuthParams params);

    void onDisconnected();

    void onLogout();

    void onLoginStopped();

    /** The server refused the login with this code (ERROR_CODE, may be null) and text. */
    default void onLoginRefused(String code, String text) {
        onError(text);
    }
}
