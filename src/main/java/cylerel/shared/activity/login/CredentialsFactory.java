package cylerel.shared.activity.login;

import com.connection.auth2.AuthTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.XYZSessionTokenType;

import login.LoginCredentials;

/**
 * Builds login credentials that log in with a token instead of a password.
 */
public final class CredentialsFactory {
    private CredentialsFactory() {
    }

    /** Credentials for the user holding just the given token (of the given kind); no password. */
    public static LoginCredentials create(String userName, String token, XYZSessionTokenType type, boolean paperTrading) {
        LoadedTokenDataList tokens = new LoadedTokenDataList();
        tokens.add(new AuthTokenData(type, token, userName));
        return new LoginCredentials(userName, "", tokens, paperTrading);
    }
}
