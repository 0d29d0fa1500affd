package cylerel.shared.auth;

import api.ApiHolder;

/**
 * Second factor answered by IB Key on this device (DSA): possible only while IB Key is activated
 * here. A challenge that comes with its verifier can be merged into the IB Key answer; one without
 * is not verified. A DSA error is kept until it was shown or the token was delivered.
 */
public final class ADsaManager {

    /** How a challenge can be answered through DSA. */
    public enum DsaChallengeProcessor {
        /** Challenge and verifier: answered by IB Key in the app. */
        MERGED(true),
        /** A challenge without verifier. */
        UNVERIFIED(false);

        private final boolean m_verified;

        DsaChallengeProcessor(boolean verified) {
            m_verified = verified;
        }

        public boolean challengeVerified() {
            return m_verified;
        }
    }

    private static volatile String s_pendingError;

    private ADsaManager() {
    }

    /** auth: the challenge to answer (com.connection.auth2.ChallengeAuth); DSA needs IB Key activated here. */
    public static boolean isAvailable(Object auth) {
        return auth != null && ApiHolder.isActivated();
    }

    public static DsaChallengeProcessor challengeProcessor(String challenge, String verifier) {
        return challenge != null && verifier != null && !verifier.isEmpty()
                ? DsaChallengeProcessor.MERGED : DsaChallengeProcessor.UNVERIFIED;
    }

    /** The DSA error to show instead of the reported one, once; null when there is none. */
    public static String pendingError() {
        String error = s_pendingError;
        s_pendingError = null;
        return error;
    }

    /** The token arrived, so an earlier DSA error no longer applies. */
    public static void handleTokenDelivered() {
        s_pendingError = null;
    }

    /** The auth screen advertises IB Key while it is not activated on this device. */
    public static boolean showAds() {
        return !ApiHolder.isActivated();
    }
}
