package com.connection.auth2;

/** An encrypted token as it is stored: its hash and its Base64 text. */
public class EncodedToken {

    private final byte[] m_hash;
    private final String m_encoded;

    public EncodedToken(byte[] hash, String encoded) {
        m_hash = hash;
        m_encoded = encoded;
    }

    public byte[] getHash() {
        return m_hash;
    }

    public String getEncoded() {
        return m_encoded;
    }
}
