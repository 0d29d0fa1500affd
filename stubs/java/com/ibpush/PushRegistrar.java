package com.ibpush;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for the IB Push library's device registration (outside code): registers a device of
 * an account with the local stand-in push server and returns the endpoint: an error text, or
 * the cipher key, device token and session token (SST) the app keeps. An empty account id is an
 * error.
 */
public final class PushRegistrar {

    /** Result of a registration. */
    public static final class Endpoint {
        private final String m_error;
        private final BigInteger m_key;
        private final String m_devToken;
        private final String m_sst;

        Endpoint(String error, BigInteger key, String devToken, String sst) {
            m_error = error;
            m_key = key;
            m_devToken = devToken;
            m_sst = sst;
        }

        public String getError() {
            return m_error;
        }

        public BigInteger getKey() {
            return m_key;
        }

        public String getDevToken() {
            return m_devToken;
        }

        public String getSst() {
            return m_sst;
        }

        @Override
        public String toString() {
            return m_error != null ? "error=" + m_error : "devToken=" + m_devToken;
        }
    }

    private static final SecureRandom s_random = new SecureRandom();

    private PushRegistrar() {
    }

    public static Endpoint register(PushRegistrationHost host, String accountId, String appName, String clientId) {
        if (accountId == null || accountId.isEmpty()) {
            return new Endpoint("no account to register", null, null, null);
        }
        BigInteger key = new BigInteger(128, s_random);
        String devToken = stubs.IbPushServer.registerDevice(accountId, clientId);
        String sst = Long.toHexString(s_random.nextLong());
        return new Endpoint(null, key, devToken, sst);
    }
}
