package com.ibpush.service;

/**
 * Stand-in for the IB Push library's pairs checker type (outside code): what push registration
 * (PlatformAccess.registerPush) is given to start or stop the push service with. No caller uses
 * members of it yet.
 */
public interface PairsChecker {
}
