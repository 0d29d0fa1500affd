package com.ibpush.service;

/**
 * Stand-in for the IB Push library's registry of push registration ids (outside code). An id
 * is expired when it is empty or marked expired ("expired:" prefix, which the stand-in server
 * uses for revoked registrations).
 */
public final class PushRegistry {

    private PushRegistry() {
    }

    public static boolean isExpired(String registrationId) {
        return registrationId == null || registrationId.isEmpty() || registrationId.startsWith("expired:");
    }
}
