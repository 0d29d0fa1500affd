package com.connection.auth2;

/** A soft-token authentication request of the server. */
public final class AuthenticationMessageSWTK {
    private AuthenticationMessageSWTK() {
    }

    /** How the soft token is to be confirmed: by a push notification, a QR code, or typed. */
    public static class Details {
        private final boolean m_pushNotification;
        private final boolean m_qrCode;

        public Details(boolean pushNotification, boolean qrCode) {
            m_pushNotification = pushNotification;
            m_qrCode = qrCode;
        }

        public boolean isPushNotification() {
            return m_pushNotification;
        }

        public boolean isQrCode() {
            return m_qrCode;
        }
    }
}
