package com.ibpush;

/**
 * Stand-in for the IB Push library (outside code, not available to this build): the
 * registration hosts an app can register with. All point at the local stand-in server
 * (stubs.IbPushServer); no real host is called.
 */
public enum PushRegistrationHost {
    INTERNAL_WIRE_REGISTRATION_HOST,
    PUBLIC_WIRE_REGISTRATION_HOST,
    PUBLIC_WIRE_QA_REGISTRATION_HOST
}
