package com.ibpush.service;

/**
 * Stand-in for the IB Push library's service request (outside code): why the push service is
 * (re)started.
 */
public enum PushServiceRequest {
    APP_START,
    LOGIN,
    SETTINGS_CHANGED,
    SCHEDULED
}
