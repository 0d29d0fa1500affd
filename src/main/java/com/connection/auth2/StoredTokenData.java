package com.connection.auth2;

/** A token as kept on the device: whose it is, its bytes, kind, expiry, flags and the id of the key it is encrypted with. */
public class StoredTokenData extends AuthTokenData {

    private final String userName;
    private final TokenByteData data;
    private final XYZSessionTokenType type;
    private final long expireTime;
    private final long flags;
    private final String keyId;

    public StoredTokenData(String userName, TokenByteData data, XYZSessionTokenType type, long expireTime, long flags,
            String keyId) {
        super(userName, data, type);
        this.userName = userName;
        this.data = data;
        this.type = type;
        this.expireTime = expireTime;
        this.flags = flags;
        this.keyId = keyId;
    }

    /** Lifetime a prolonged token gets from now (the session token's timeout). */
    public static volatile long prolongMillis = 45 * 60 * 1000L;

    /** The same token with its expiry moved to now + prolongMillis. */
    public StoredTokenData prolong() {
        return new StoredTokenData(userName, data, type, System.currentTimeMillis() + prolongMillis, flags, keyId);
    }

    public String getUserName() {
        return userName;
    }

    public TokenByteData getData() {
        return data;
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    public XYZSessionTokenType getTokenType() {
        return type;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isExpired() {
        return expireTime < System.currentTimeMillis();
    }

    public long getFlags() {
        return flags;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public String toString() {
        return type + "@" + userName + " expires " + expireTime;
    }
}
