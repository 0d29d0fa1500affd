package login;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenData;
import com.connection.auth2.TokenUtils;
import com.connection.connect.PreLoginMessage;

import control.Control;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import fields.AccountFields;

import util.StringUtils;

/**
 * The session messages of the login (wire-format.md, "Session"): the login request (35=A) with
 * the user name, the answer to the server's challenge (HMAC-SHA256 of the challenge keyed with the
 * password), the device id, the paper trading flag and the stored tokens; the second factor
 * answers (also 35=A); and the logoff (35=5).
 */
public class LoginMessage extends PreLoginMessage {
    public static final String LOGIN = LoginHandler.LOGIN_TYPE;
    public static final String LOGOFF = LoginHandler.LOGOFF_TYPE;

    public LoginMessage(String type) {
        super(type);
    }

    /**
     * The login request. Only what the protocol carries is sent: secExchId, the confirmation
     * window, search parameters, the account type, the sub-accounts context and the document
     * viewer flag are not part of this protocol version.
     */
    public static LoginMessage create(LoginCredentials credentials, long connId, boolean faLogin, String deviceTag,
                                      boolean paperTrading, String secExchId, MobileAuthParams authParams,
                                      boolean confirmationWindowMode, Object searchParams, boolean switchToRW,
                                      Integer accountType, Object subaccountsContext, boolean documentViewer) {
        LoginMessage m = new LoginMessage(LOGIN);
        String user = credentials != null ? credentials.getUserName() : null;
        if (StringUtils.isNotEmpty(user)) {
            m.add(AccountFields.USER_NAME.of(user));
        }
        String password = credentials != null ? credentials.getPassword() : null;
        if (StringUtils.isNotEmpty(password)) {
            m.add(AccountFields.AUTH_RESPONSE.of(authResponse(password, Control.getInstance().getSessionChallenge())));
        }
        if (StringUtils.isNotEmpty(deviceTag)) {
            m.add(AccountFields.DEVICE_ID.of(deviceTag));
        }
        m.add(AccountFields.PAPER_TRADING.of(paperTrading ? "1" : "0"));
        String tokens = authParams != null && StringUtils.isNotEmpty(authParams.getTokens())
                ? authParams.getTokens()
                : tokens(credentials != null ? credentials.getTokens() : null);
        if (StringUtils.isNotEmpty(tokens)) {
            m.add(AccountFields.TOKENS.of(tokens));
        }
        if (authParams != null && StringUtils.isNotEmpty(authParams.getKeyTokens())) {
            m.add(AccountFields.KEY_TOKENS.of(authParams.getKeyTokens()));
        }
        return m;
    }

    /** A second factor answer sent as raw bytes (hex in AUTH_RESPONSE). */
    public static LoginMessage plainBytes(byte[] payload) {
        LoginMessage m = new LoginMessage(LOGIN);
        m.add(AccountFields.AUTH_RESPONSE.of(payload != null ? TokenUtils.toHex(payload) : ""));
        return m;
    }

    /** A second factor answer built from the auth parameters: its token value and tokens. */
    public static LoginMessage withAuthParams(long loginId, MobileAuthParams params) {
        LoginMessage m = new LoginMessage(LOGIN);
        if (params != null) {
            if (StringUtils.isNotEmpty(params.getTokenValue())) {
                m.add(AccountFields.AUTH_RESPONSE.of(params.getTokenValue()));
            }
            if (StringUtils.isNotEmpty(params.getTokens())) {
                m.add(AccountFields.TOKENS.of(params.getTokens()));
            }
        }
        return m;
    }

    /** The answer to an auth challenge for the user: the data as hex. */
    public static LoginMessage authResponse(long loginId, String userName, byte[] data, String dataType, Integer version) {
        LoginMessage m = new LoginMessage(LOGIN);
        if (StringUtils.isNotEmpty(userName)) {
            m.add(AccountFields.USER_NAME.of(userName));
        }
        m.add(AccountFields.AUTH_RESPONSE.of(data != null ? TokenUtils.toHex(data) : ""));
        return m;
    }

    public static LoginMessage logoff() {
        return new LoginMessage(LOGOFF);
    }

    /** Lowercase hex of HMAC-SHA256(key = UTF-8 password, data = UTF-8 challenge). */
    public static String authResponse(String password, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((challenge != null ? challenge : "").getBytes(StandardCharsets.UTF_8));
            return TokenUtils.toHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }

    /** The stored tokens as "mask:value;mask:value". */
    public static String tokens(LoadedTokenDataList list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (TokenData t : list) {
            if (t == null || t.getType() == null || t.getValue() == null) {
                continue;
            }
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(t.getType().xyzMaskId()).append(':').append(t.getValue());
        }
        return b.length() > 0 ? b.toString() : null;
    }
}
