package com.connection.auth2;

import java.util.ArrayList;

/** The tokens loaded for a login: at most one of each kind is looked up by kind. */
public class LoadedTokenDataList extends ArrayList<TokenData> {

    /** Where readTokens takes them from. */
    public enum ReadTokensMode { UseCacheTokens, ReadTokensFromPersistence }

    public LoadedTokenDataList() {
    }

    public LoadedTokenDataList(TokenData... tokens) {
        for (TokenData t : tokens) {
            add(t);
        }
    }

    public LoadedTokenDataList(java.util.Collection<? extends TokenData> tokens) {
        super(tokens);
    }

    public TokenData byType(XYZSessionTokenType type) {
        for (TokenData t : this) {
            if (t != null && t.getType() == type) {
                return t;
            }
        }
        return null;
    }

    /** The first stored user token, null when none. */
    public AuthTokenData getToken() {
        for (TokenData t : this) {
            if (t instanceof AuthTokenData) {
                return (AuthTokenData) t;
            }
        }
        return null;
    }

    public TokenData getPermanentToken() {
        return byType(XYZSessionTokenType.PERM_TOKEN);
    }

    public TokenData getTstToken() {
        TokenData t = byType(XYZSessionTokenType.TST_PIN_TOKEN);
        return t != null ? t : byType(XYZSessionTokenType.TST_TOKEN);
    }

    public TokenData getSessionToken() {
        TokenData t = byType(XYZSessionTokenType.SOFT_TOKEN);
        return t != null ? t : byType(XYZSessionTokenType.ZENITH_KEY);
    }

    /** Complete when every token held is usable. */
    public boolean isComplete() {
        if (isEmpty()) {
            return false;
        }
        for (TokenData t : this) {
            if (t == null || !t.isValid()) {
                return false;
            }
        }
        return true;
    }

    public LoadedTokenDataList copy() {
        LoadedTokenDataList c = new LoadedTokenDataList();
        c.addAll(this);
        return c;
    }
}
