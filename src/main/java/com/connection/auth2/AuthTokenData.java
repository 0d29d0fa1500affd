package com.connection.auth2;

/** A token as stored for a user (read back from persistence for a later login). */
public class AuthTokenData extends TokenData {

    public AuthTokenData(XYZSessionTokenType type, String value, String userName) {
        super(type, value, userName);
    }
}
