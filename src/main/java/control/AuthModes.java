package control;

import util.AuthMode;

/**
 * The logout modes (LogoutHelper.logoutWithFlags): DEFAULT logs out; USER_SWITCH keeps the tokens with
 * KEEP_TOKENS; RESET_SESSION / RESET_AUTH_STORE also reset the stored session / auth store afterwards.
 */
public enum AuthModes implements AuthMode {
    DEFAULT,
    KEEP_TOKENS,
    RESET_SESSION,
    RESET_AUTH_STORE;

    @Override
    public boolean usesDefaultToken() {
        return true;
    }

    @Override
    public boolean isCompetition() {
        return false;
    }
}
