package com.connection.auth2;

import util.BigNumber;

/**
 * The device's auth key of the current login (the "K" a session token is produced from): the key,
 * its kind, its name, and its flags (bit 4: a session key).
 */
public class PersistentStorage {
    public static final long SESSION_FLAG = 1L << 4;

    private final BigNumber key;
    private final XYZSessionTokenType type;
    private final String keyName;
    private final long flags;

    public PersistentStorage(BigNumber key, XYZSessionTokenType type, String keyName, long flags) {
        this.key = key;
        this.type = type;
        this.keyName = keyName;
        this.flags = flags;
    }

    public static boolean hasSessionFlag(long flags) {
        return (flags & SESSION_FLAG) != 0;
    }

    public BigNumber getKey() {
        return key;
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    public String getKeyName() {
        return keyName;
    }

    public long getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "K[" + keyName + ", " + type + "]";
    }
}
