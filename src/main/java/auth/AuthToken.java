/*
 * Represents a second-factor authentication id made of an integer token, an optional integer
 * subtype and an optional text suffix, plus a display name looked up in a map the caller supplies.
 * fromString parses text into the three parts, and the constructor rebuilds a key from them to
 * look up the name. getTokenKey, equals, hashCode and toString work only from the three parts.
 */
package auth;

import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import util.StringUtils;

public class AuthToken implements Serializable {
    /**
     * Token 0 means the constructor skips the lookup and displayName is "".
     */
    public static final AuthToken EMPTY = new AuthToken(0, 0, "", Collections.emptyMap());

    public static final AuthToken SUFFIX_A = new AuthToken(5, 2, "a", Collections.emptyMap());

    public static final AuthToken SUFFIX_I = new AuthToken(5, 2, "i", Collections.emptyMap());

    public static final AuthToken TOKEN_4 = new AuthToken(4, 2, null, Collections.emptyMap());

    public final int token;

    public final int tokenSubtype;

    public final String suffix;

    public final String displayName;

    /**
     * The map is used only for the display-name lookup and is not kept. The lookup runs only when
     * the token is non-zero and StringUtils.isEmpty does not report the map as empty.
     */
    public AuthToken(int token, int tokenSubtype, String suffix, Map<String, String> emptyMap) {
        this.token = token;
        this.tokenSubtype = tokenSubtype;
        this.suffix = suffix;
        this.displayName = token == 0 || StringUtils.isEmpty(emptyMap) ? "" : buildDisplayName(token, tokenSubtype, suffix, emptyMap);
    }

    /**
     * Builds the key as the token, then "." and the subtype unless StringUtils.isZero reports
     * zero, then the suffix if it has text; for example 7, 3 and "x" give "7.3x". A key that is
     * not in the map logs a warning and yields "Unknown".
     */
    public static String buildDisplayName(int token, int tokenSubtype, String suffix, Map<String, String> emptyMap) {
        StringBuilder builder = new StringBuilder();
        String name;
        builder.append(token);
        if (!StringUtils.isZero(tokenSubtype)) {
            builder.append(".").append(tokenSubtype);
        }

        if (StringUtils.hasText(suffix)) {
            builder.append(suffix);
        }
        String challengeType = builder.toString();
        // Checking keySet means a key mapped to null returns null rather than "Unknown".
        if (emptyMap.keySet().contains(challengeType)) {
            name = emptyMap.get(challengeType);
        } else {
            Log.w("atws", String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", challengeType));
            name = "Unknown";
        }
        return name;
    }

    public static int parseToken(String _tok) {
        // Text that is not an integer makes Integer.parseInt throw NumberFormatException.
        return StringUtils.isEmpty(_tok) ? 0 : Integer.parseInt(_tok);
    }

    public static AuthToken fromString(String preToken, Map<String, String> challengeTypeName) {
        String result;
        // A null preToken throws NullPointerException here.
        int dotIndex = preToken.indexOf(".");

        String tok = dotIndex > -1 ? preToken.substring(0, dotIndex) : preToken;

        result = dotIndex > -1 ? preToken.substring(dotIndex + 1) : "";

        // Splits only where a digit is followed by a non-digit, so "3x" gives ["3","x"] and "3x4y"
        // gives ["3","x4","y"]; only the first two pieces are used.
        String[] subtoks = result.split("(?<=\\d)(?=\\D)");

        result = subtoks.length > 1 ? subtoks[0] : result;

        String suffixLocal = subtoks.length > 1 ? subtoks[1] : null;

        int token = parseToken(tok);
        // For "7.3x" this gives token 7 and subtype 3 with suffix "x"; for "7" the subtype is 0
        // and the suffix is "".
        int tokenSubtype = StringUtils.hasText(tok) ? parseToken(result) : 0;

        // With a positive subtype and no suffix, as in "7.3", suffixLocal is null, so the suffix
        // is null rather than "".
        String suffix = tokenSubtype > 0 ? suffixLocal : "";

        return new AuthToken(token, tokenSubtype, suffix, challengeTypeName);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getTokenKey() {
        StringBuilder res = new StringBuilder();
        res.append(token);
        if (tokenSubtype != 0) {
            res.append(".").append(tokenSubtype);
        }
        if (!StringUtils.isEmpty(suffix)) {
            res.append(suffix);
        }
        return res.toString();
    }

    /**
     * displayName is not compared, so tokens built with different maps can still be equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken) obj;
        return (this.token == other.token && this.tokenSubtype == other.tokenSubtype
                && StringUtils.equals(this.suffix, other.suffix));
    }

    public int getToken() {
        return this.token;
    }

    public int getTokenSubtype() {
        return this.tokenSubtype;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public int hashCode() {
        // Sums the hashes of the non-zero subtype and non-empty suffix, using only the fields that
        // equals compares.
        int result = Integer.valueOf(this.token).hashCode();
        if (this.tokenSubtype != 0) {
            result += Integer.valueOf(this.tokenSubtype).hashCode();
        }
        if (!StringUtils.isEmpty(this.suffix)) {
            result += this.suffix.hashCode();
        }
        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("token=").append(this.token);
        if (this.tokenSubtype != 0) {
            sb.append(", tokenSubtype=").append(this.tokenSubtype);
        }
        if (StringUtils.hasText(this.suffix)) {
            sb.append(", suffix=").append(this.suffix);
        }

        return sb.toString();
    }
}
