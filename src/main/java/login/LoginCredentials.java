package login;

import com.connection.auth2.AuthTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenData;

import util.StringUtils;

/**
 * What a login is made with: the user name, the password (secret), the stored auth tokens and the
 * paper trading flag, plus the demo email form when the login is a demo email login.
 * The shared instances DEFAULT, DEMO, PAPER and INVALID are compared by identity.
 */
public class LoginCredentials {
    /** The login screen's starting credentials: no user, no password. */
    public static final LoginCredentials DEFAULT = new LoginCredentials("", "", null, false);
    /** The demo login (no user of its own; the server assigns a demo account). */
    public static final LoginCredentials DEMO = new LoginCredentials("", "", null, false);
    public static final LoginCredentials DEMO_CREDENTIALS = DEMO;
    public static final LoginCredentials PAPER = new LoginCredentials("", "", null, true);
    /** Returned by validation when the entered values cannot be used. */
    public static final LoginCredentials INVALID = new LoginCredentials(null, null, null, false);

    /** Characters a user name or password may hold outside demo modes: printable ASCII. */
    public static final String ALLOWED_CHARS_PATTERN = "[\\x20-\\x7E]*";

    private static volatile LoginCredentials s_current;

    public final String userName;
    public final String password;
    public final LoadedTokenDataList tokens;
    public final boolean paperTrading;
    public String originalUserName;
    public UserCredentialsForDemoEmail demoEmailCredentials;
    public Boolean gdprAccepted;
    public boolean autoLogin;
    public boolean secureLoginEnabled;

    public LoginCredentials(String userName, String password, LoadedTokenDataList tokens, boolean paperTrading) {
        this.userName = userName;
        this.password = password;
        this.tokens = tokens;
        this.paperTrading = paperTrading;
        this.originalUserName = userName;
    }

    /** The credentials last handed to the login screen; null clears them. */
    public static void set(LoginCredentials credentials) {
        s_current = credentials;
    }

    /** Credentials that carry just a user name, as the language selection keeps them. */
    public static LoginCredentials parse(String userName) {
        return new LoginCredentials(StringUtils.isEmpty(userName) ? "" : userName.trim(), "", null, false);
    }

    public static boolean isEmpty(LoginCredentials c) {
        return c == null || (StringUtils.isEmpty(c.userName) && StringUtils.isEmpty(c.password)
                && (c.tokens == null || c.tokens.isEmpty()) && c.demoEmailCredentials == null);
    }

    public static boolean isInvalid(LoginCredentials c) {
        return c == INVALID;
    }

    public static boolean isValid(LoginCredentials c) {
        return !isEmpty(c) && !isInvalid(c);
    }

    public static boolean isDemoEmail(LoginCredentials c) {
        return c != null && c.demoEmailCredentials != null;
    }

    /** Read-only access without the second factor is offered to real users only, not to demo or paper logins. */
    public static boolean isReadOnlyAllowed(LoginCredentials c) {
        return c != null && c != DEMO && c != PAPER && !isDemoEmail(c) && StringUtils.isNotEmpty(c.userName);
    }

    public static boolean isAllowedString(String s) {
        return s != null && s.matches(ALLOWED_CHARS_PATTERN);
    }

    /** Printable ASCII except the space. */
    public static boolean isAllowedChar(char c) {
        return c > 0x20 && c < 0x7F;
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public String getUserName() {
        return userName;
    }

    public String getUser() {
        return userName;
    }

    public String getUsername() {
        return userName;
    }

    public String userName() {
        return userName;
    }

    public String getMappedUserName() {
        return userName;
    }

    public String getOriginalUserName() {
        return originalUserName;
    }

    public String getPassword() {
        return password;
    }

    public String getSecret() {
        return password;
    }

    public LoadedTokenDataList getTokens() {
        return tokens;
    }

    public LoadedTokenDataList getTokenList() {
        return tokens;
    }

    public LoadedTokenDataList getLoadedTokens() {
        return tokens;
    }

    public LoadedTokenDataList tokens() {
        return tokens;
    }

    public boolean isPaperTrading() {
        return paperTrading;
    }

    /** The environment the login goes to: true for paper trading. */
    public boolean getEnvironment() {
        return paperTrading;
    }

    public boolean getExtras() {
        return paperTrading;
    }

    /** The demo email when this is a demo email login, else the user name. */
    public String getEmail() {
        return demoEmailCredentials != null ? demoEmailCredentials.email : userName;
    }

    public String email() {
        return getEmail();
    }

    public UserCredentialsForDemoEmail getDemoEmailCredentials() {
        return demoEmailCredentials;
    }

    public void applyDemoCredentials(UserCredentialsForDemoEmail credentials) {
        demoEmailCredentials = credentials;
    }

    public void setGdprAccepted(Boolean accepted) {
        gdprAccepted = accepted;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isSecureLoginEnabled() {
        return secureLoginEnabled;
    }

    public boolean hasSessionToken() {
        return tokens != null && tokens.getSessionToken() != null;
    }

    public boolean hasPermanentToken() {
        return tokens != null && tokens.getPermanentToken() != null;
    }

    public boolean hasTstToken() {
        return tokens != null && tokens.getTstToken() != null;
    }

    /** The token to log in with when no session token is at hand: permanent, then TST, then any. */
    /** The user name of a paper trading login, null for a live one. */
    public String paperUserName() {
        return isPaperTrading() ? getUserName() : null;
    }

    /** The live (prod) user of this login: the name typed (for a paper login, the live user it came from). */
    public String getProdUserName() {
        return isPaperTrading() ? originalUserName : userName;
    }

    /** As paperUserName(). */
    public String getPaperUserName() {
        return paperUserName();
    }

    public boolean hasPaperUserName() {
        return !StringUtils.isEmpty(paperUserName());
    }

    public TokenData getPreferredToken() {
        if (tokens == null) {
            return null;
        }
        if (tokens.getPermanentToken() != null) {
            return tokens.getPermanentToken();
        }
        if (tokens.getTstToken() != null) {
            return tokens.getTstToken();
        }
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    /** The stored auth token the login relies on (the preferred one), or null when it has none. */
    public AuthTokenData getPrimaryToken() {
        TokenData t = getPreferredToken();
        if (t instanceof AuthTokenData) {
            return (AuthTokenData) t;
        }
        if (tokens != null) {
            for (TokenData each : tokens) {
                if (each instanceof AuthTokenData) {
                    return (AuthTokenData) each;
                }
            }
        }
        return null;
    }

    /** Credentials without a permanent token last only for this session. */
    public boolean isTemporary() {
        return !hasPermanentToken();
    }

    @Override
    public String toString() {
        return "LoginCredentials[user=" + (userName == null ? null : privacy.MaskUtils.mask(userName)) + ", paper=" + paperTrading + "]";
    }
}
