package com.connection.auth2;

import java.util.List;

/** The server offers several second factors: the user picks one (its name is the response). */
public class SecondFactorAuth extends AuthProcessor {
    public SecondFactorAuth(String challengeName, List<String> secondFactors) {
        super(challengeName, secondFactors, false);
    }
}
