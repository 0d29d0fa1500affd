package control;

import util.ErrorInfo;

/**
 * The login refusals the login flow treats on their own, by the server's ERROR_CODE (wire format:
 * 1002 SSL required, 1003 log in again, 1004 account not supported here). fromCode gives null for
 * any other code (a plain refusal such as 1001, wrong user name or password).
 */
public class LoginErrorCodes extends ErrorInfo {
    /** The server takes only SSL connections: the user is asked to switch. */
    public static final LoginErrorCodes SSL_REQUIRED = new LoginErrorCodes("1002", "SSL required", false);
    /** The session is to be started again with the same credentials. */
    public static final LoginErrorCodes RETRY_LOGIN = new LoginErrorCodes("1003", "retry login", false);
    /** The account cannot use this app: shown in a bottom sheet. */
    public static final LoginErrorCodes UNSUPPORTED_ACCOUNT = new LoginErrorCodes("1004", "account not supported", true);

    private static final LoginErrorCodes[] ALL = {SSL_REQUIRED, RETRY_LOGIN, UNSUPPORTED_ACCOUNT};

    private final boolean m_requiresDialog;

    private LoginErrorCodes(String code, String message, boolean requiresDialog) {
        super(message, code);
        m_requiresDialog = requiresDialog;
    }

    public static LoginErrorCodes fromCode(String code) {
        for (LoginErrorCodes c : ALL) {
            if (c.code().equals(code)) {
                return c;
            }
        }
        return null;
    }

    public boolean requiresDialog() {
        return m_requiresDialog;
    }

    public String title() {
        return message();
    }
}
