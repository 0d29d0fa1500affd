package com.connection.auth2;

import java.util.List;

/**
 * What a login presents and asks for besides the password: the masks of token kinds it holds
 * (customMaskId, loginMaskId) and wants issued (xyzMask), the tokens themselves
 * ("mask:value;..." from MaskBuilder), key tokens, and the auth protocol. Also the one-off
 * auth message (sendMobileAuth): its type and payload.
 */
public class MobileAuthParams {

    /** How a mobile auth message is sent: raw payload bytes, or as login auth parameters. */
    public enum XYZAuthMessageType { PLAIN_BYTES, AUTH_PARAMS }

    private long customMaskId;
    private long loginMaskId;
    private long xyzMask;
    private String tokens;
    private String keyTokens;
    private AuthProtocol authProtocol;
    private boolean skipMask;
    private boolean secureConnect;
    private boolean pinToken;
    private XYZAuthMessageType messageType = XYZAuthMessageType.AUTH_PARAMS;
    private byte[] payload;
    private String tokenValue;
    private AuthMethods.Selection selection;

    private util.ErrorInfo error;

    /** The error the login ended with. */
    public MobileAuthParams setError(util.ErrorInfo error) {
        this.error = error;
        return this;
    }

    public util.ErrorInfo getError() {
        return error;
    }

    public MobileAuthParams setCustomMaskId(long customMaskId) {
        this.customMaskId = customMaskId;
        return this;
    }

    public long getCustomMaskId() {
        return customMaskId;
    }

    public MobileAuthParams setLoginMaskId(long loginMaskId) {
        this.loginMaskId = loginMaskId;
        return this;
    }

    public long getLoginMaskId() {
        return loginMaskId;
    }

    public MobileAuthParams setXyzMask(long xyzMask) {
        this.xyzMask = xyzMask;
        return this;
    }

    public long getXyzMask() {
        return xyzMask;
    }

    public MobileAuthParams setTokens(String tokens) {
        this.tokens = tokens;
        return this;
    }

    public String getTokens() {
        return tokens;
    }

    /** Key tokens as "mask:value;...", the ones whose kind is in the mask. */
    public static String buildKeyTokens(long mask, List<TokenData> tokens) {
        StringBuilder b = new StringBuilder();
        if (tokens != null) {
            for (TokenData t : tokens) {
                if (t != null && t.isValid() && (mask & t.getType().loginCustomMaskId()) != 0) {
                    if (b.length() > 0) {
                        b.append(';');
                    }
                    b.append(t.getType().xyzMaskId()).append(':').append(t.getValue());
                }
            }
        }
        return b.toString();
    }

    public MobileAuthParams setKeyTokens(String keyTokens) {
        this.keyTokens = keyTokens;
        return this;
    }

    public String getKeyTokens() {
        return keyTokens;
    }

    public MobileAuthParams setAuthProtocol(AuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
        return this;
    }

    public AuthProtocol getAuthProtocol() {
        return authProtocol;
    }

    public boolean hasNoAuthProtocol() {
        return authProtocol == null;
    }

    public int getProtocolVersion() {
        return authProtocol == null ? 0 : authProtocol.getVersion();
    }

    public boolean isSkipMask() {
        return skipMask;
    }

    public MobileAuthParams setSkipMask(boolean skipMask) {
        this.skipMask = skipMask;
        return this;
    }

    public boolean isSecureConnect() {
        return secureConnect;
    }

    public MobileAuthParams setSecureConnect(boolean secureConnect) {
        this.secureConnect = secureConnect;
        return this;
    }

    public boolean hasPinToken() {
        return pinToken;
    }

    public MobileAuthParams setPinToken(boolean pinToken) {
        this.pinToken = pinToken;
        return this;
    }

    public XYZAuthMessageType getMessageType() {
        return messageType;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** A one-off auth message carrying raw bytes. */
    public MobileAuthParams setPayload(byte[] payload) {
        this.payload = payload;
        this.messageType = XYZAuthMessageType.PLAIN_BYTES;
        return this;
    }

    /** The first token value presented (for the login log). */
    public String getTokenValue() {
        if (tokenValue != null) {
            return tokenValue;
        }
        if (tokens == null || tokens.isEmpty()) {
            return null;
        }
        String first = tokens.split(";")[0];
        int colon = first.indexOf(':');
        return colon < 0 ? first : first.substring(colon + 1);
    }

    /** The second-factor methods the server offered for this login, null when none. */
    public AuthMethods.Selection getSelection() {
        return selection;
    }

    public MobileAuthParams setSelection(AuthMethods.Selection selection) {
        this.selection = selection;
        return this;
    }

    /**
     * The stored token kind the presented token came from (which one a failed login clears): the
     * permanent token is the primary one, soft/TST/Zenith tokens the secondary, an in-memory token the
     * session one; DEFAULT when no token was presented.
     */
    public AuthCode getTokenKind() {
        XYZSessionTokenType type = XYZSessionTokenType.byXyzMaskId(customMaskId >> 16);
        switch (type) {
            case PERM_TOKEN:
                return AuthCode.PRIMARY;
            case K_IN_MEMORY:
                return AuthCode.SESSION;
            case NONE:
                return AuthCode.DEFAULT;
            default:
                return AuthCode.SECONDARY;
        }
    }

    public MobileAuthParams setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
        return this;
    }

    @Override
    public String toString() {
        return "MobileAuthParams[custom=" + customMaskId + " login=" + loginMaskId + " xyz=" + xyzMask
                + " protocol=" + authProtocol + (tokens != null ? " tokens" : "") + (skipMask ? " skip" : "") + "]";
    }
}
