package com.connection.auth2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import control.Control;
import login.LoginMessage;

/**
 * A second-factor request of the server during a login: what it asks (its challenge name and the
 * second factors offered) and how the answer goes back (sendResponse, a 35=A with the answer).
 */
public class AuthProcessor {
    private final String m_challengeName;
    private final List<String> m_secondFactors;
    private final boolean m_challengeVerified;

    public AuthProcessor(String challengeName, List<String> secondFactors, boolean challengeVerified) {
        m_challengeName = challengeName;
        m_secondFactors = secondFactors != null ? new ArrayList<>(secondFactors) : Collections.<String>emptyList();
        m_challengeVerified = challengeVerified;
    }

    public String challengeName() {
        return m_challengeName;
    }

    public List<String> secondFactors() {
        return m_secondFactors;
    }

    /** The server vouched for the challenge (it came over the verified channel). */
    public boolean challengeVerified() {
        return m_challengeVerified;
    }

    /** Sends the user's answer to the challenge. */
    public void sendResponse(String response) {
        Control control = Control.getInstance();
        control.sendMessage(LoginMessage.authResponse(0, control.getUserName(),
                response != null ? response.getBytes(StandardCharsets.UTF_8) : null, m_challengeName, null), null);
    }
}
