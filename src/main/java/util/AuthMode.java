package util;

/**
 * What a logout does with the stored tokens (LogoutHelper): a logout mode (control.AuthModes) or
 * the login error the logout follows (ErrorInfo).
 */
public interface AuthMode {

    /** The tokens to clear are the default ones, not the kind the login presented. */
    boolean usesDefaultToken();

    /** Another session competes for the user: its session (ST) tokens are cleared. */
    boolean isCompetition();
}
