/*
 * Holds a server-issued token's kind, value and optional owner. isValid is what callers check
 * before use, and toString shows the kind and owner but leaves the value out.
 */
package com.connection.auth2;

/** An authentication token the server issued: its kind and its value (opaque text). */
public class TokenData {

    private final XYZSessionTokenType type;
    private final String value;
    private final String userName;

    public TokenData(XYZSessionTokenType type, String value, String userName) {
        this.type = type;
        this.value = value;
        this.userName = userName;
    }

    public TokenData(XYZSessionTokenType type, String value) {
        this(type, value, null);
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * A valid token needs a real kind (not null, not NONE) and a non-empty value. userName plays
     * no part, so a token built with the two-argument constructor can still be valid.
     */
    public boolean isValid() {
        return type != null && type != XYZSessionTokenType.NONE && value != null && !value.isEmpty();
    }

    @Override
    public String toString() {
        return type + (userName != null ? "@" + userName : "");
    }
}
