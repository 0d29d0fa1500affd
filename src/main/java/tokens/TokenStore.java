package tokens;

import android.content.Context;
import android.content.SharedPreferences;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionTokenType;

import tokenauth.AbstractTokenAccessor;

/**
 * The secondary token store: keeps the complete token list of a login (storeToken) in its own
 * preferences file ("secondary_tokens": user, then per kind the token value) and reads back the
 * strongest one held (permanent, else TST, else session token).
 */
public class TokenStore extends AbstractTokenAccessor {
    public static final String PREFS = "secondary_tokens";
    private static final String USER = "user";

    private SharedPreferences prefs;

    public synchronized void init(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String getTokenName() {
        return "secondary";
    }

    @Override
    public String getTokenTag() {
        return "SecondaryTokenStore";
    }

    /** Stores the session's tokens (replacing what was held) and hands them back to the session. */
    public synchronized void storeToken(TokenSession session) {
        LoadedTokenDataList tokens = session.getTokens();
        if (prefs == null || tokens == null) {
            logMessage("storeToken skipped: " + (prefs == null ? "store not initialized" : "no tokens"));
        } else {
            SharedPreferences.Editor e = prefs.edit().clear();
            for (TokenData t : tokens) {
                if (t != null && t.isValid()) {
                    e.putString(USER, t.getUserName());
                    e.putString(t.getType().name(), t.getValue());
                }
            }
            e.apply();
            clearCache();
        }
        session.applyTokens(tokens);
    }

    @Override
    public synchronized StoredTokenData readTokensWithMode(LoadedTokenDataList.ReadTokensMode readTokensMode) {
        if (prefs == null) {
            return null;
        }
        String user = prefs.getString(USER, null);
        for (XYZSessionTokenType type : new XYZSessionTokenType[] {XYZSessionTokenType.PERM_TOKEN,
                XYZSessionTokenType.TST_PIN_TOKEN, XYZSessionTokenType.TST_TOKEN, XYZSessionTokenType.SOFT_TOKEN}) {
            String value = prefs.getString(type.name(), null);
            if (value != null) {
                return new StoredTokenData(user, new TokenByteData(value.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        TokenByteData.ENCRYPTION.PC_READY), type, Long.MAX_VALUE, 0L, "");
            }
        }
        return null;
    }

    @Override
    public void loginImpl(MobileAuthParams mobileAuthParams) {
        // the tokens are stored when the login hands them over (storeToken); nothing to do here
        logMessage("login: tokens kept until the next storeToken");
    }

    @Override
    public synchronized void clearTokens() {
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
        clearCache();
    }

    public void clear() {
        clearTokens();
    }
}
