/*
 * Wraps a challenge/response second factor as an AuthProcessor: the constructor stores the
 * challenge, verifier, tokens and subtype, the getters return them, and the answer goes back
 * through the inherited sendResponse.
 */
package com.connection.auth2;

import java.util.Collections;
import java.util.List;

/** A challenge/response second factor: the challenge to answer, its verifier and the user's tokens. */
public class ChallengeAuth extends AuthProcessor {
    private final String m_challenge;
    private final String m_verifier;
    private final List m_tokens;
    private final int m_tokenSubType;

    public ChallengeAuth(String challengeName, String challenge, String verifier, List tokens, int tokenSubType,
                         boolean challengeVerified) {
        // Passing null makes secondFactors() return an empty list.
        super(challengeName, null, challengeVerified);
        m_challenge = challenge;
        m_verifier = verifier;
        // Null becomes an empty list, so tokens() never returns null; a given list is kept as
        // passed, not copied, so later changes to it show through.
        m_tokens = tokens != null ? tokens : Collections.emptyList();
        m_tokenSubType = tokenSubType;
    }

    public String challenge() {
        return m_challenge;
    }

    public String verifier() {
        return m_verifier;
    }

    public List tokens() {
        return m_tokens;
    }

    public int tokenSubType() {
        return m_tokenSubType;
    }
}
