package cylerel.shared.gcm;

import com.google.android.gms.common.ConnectionResult;

/**
 * Whether Google (Firebase) messaging can be used for push notifications: from the Play services
 * check, or the failure seen while registering.
 */
public enum GcmAvailability {
    AVAILABLE(ConnectionResult.SUCCESS),
    SERVICE_MISSING(ConnectionResult.SERVICE_MISSING),
    SERVICE_UPDATING(ConnectionResult.SERVICE_UPDATING),
    SERVICE_VERSION_UPDATE_REQUIRED(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED),
    SERVICE_DISABLED(ConnectionResult.SERVICE_DISABLED),
    SERVICE_INVALID(ConnectionResult.SERVICE_INVALID),
    /** Registration failed on I/O (no network, service not reachable). */
    CONNECTIVITY_ISSUE(-1),
    /** Registration failed inside Play services / Firebase. */
    INTERNAL_ISSUE(-1),
    /** The app may not use Play services (security error). */
    INVALID_GPS(-1),
    UNKNOWN(-1);

    private final int m_resultCode;

    GcmAvailability(int resultCode) {
        m_resultCode = resultCode;
    }

    public boolean available() {
        return this == AVAILABLE;
    }

    /**
     * The state for a GoogleApiAvailability result code; UNKNOWN for codes not listed.
     */
    public static GcmAvailability getByResultCode(int resultCode) {
        for (GcmAvailability a : values()) {
            if (a.m_resultCode == resultCode && resultCode != -1) {
                return a;
            }
        }
        return UNKNOWN;
    }
}
