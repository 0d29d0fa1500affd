package com.connection.auth2;

/**
 * A token as stored for a user (read back from persistence for a later login): its kind, user and
 * bytes (the value is the bytes as hex when made from bytes).
 */
public class AuthTokenData extends TokenData {

    private final TokenByteData data;

    public AuthTokenData(XYZSessionTokenType type, String value, String userName) {
        super(type, value, userName);
        this.data = null;
    }

    public AuthTokenData(String userName, TokenByteData data, XYZSessionTokenType type) {
        super(type, data == null ? null : data.toHex(), userName);
        this.data = data;
    }

    /**
     * A token from a key (TokenCodec) whose checksum must agree with its bytes; flags and the key
     * length (bytes) are those of the stored form.
     */
    public AuthTokenData(String userName, TokenByteData data, XYZSessionTokenType type, int flags, int keyLength,
                         long checksum) {
        this(userName, data, type);
        if (data != null && TokenCodec.computeChecksum(data.getBytes()) != checksum) {
            throw new IllegalArgumentException("token checksum does not match its key");
        }
    }

    public String getLoginName() {
        return getUserName();
    }

    /** The token bytes; a token made from a text value gives that text's UTF-8 bytes. */
    public TokenByteData getData() {
        if (data != null) {
            return data;
        }
        String v = getValue();
        return new TokenByteData(v == null ? null : v.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                TokenByteData.ENCRYPTION.PC_READY);
    }

    public XYZSessionTokenType getTokenType() {
        return getType();
    }
}
