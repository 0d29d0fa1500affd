package com.connection.auth2;

/** A code second factor (the user types the code the server sent). */
public class TwoFactorAuth extends AuthProcessor {
    public TwoFactorAuth(String challengeName) {
        super(challengeName, null, false);
    }
}
