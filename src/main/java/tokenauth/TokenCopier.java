package tokenauth;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionTokenType;

/**
 * Picks the tokens a login can fall back to when the user cannot be asked for a fingerprint or
 * PIN: every token except the TST ones, which need that confirmation.
 */
public final class TokenCopier {
    private TokenCopier() {
    }

    /** Adds the fallback tokens of source to target. */
    public static void copyFallbackTokens(LoadedTokenDataList source, LoadedTokenDataList target) {
        if (source == null) {
            return;
        }
        for (TokenData t : source) {
            if (t != null && t.getType() != XYZSessionTokenType.TST_TOKEN && t.getType() != XYZSessionTokenType.TST_PIN_TOKEN) {
                target.add(t);
            }
        }
    }
}
