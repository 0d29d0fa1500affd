/*
 * Maps a logout reason to how the session is logged out and paused: whether to reauthenticate,
 * whether cached tokens are cleared, and whether read-only pausing is skipped. logout and
 * logoutWithFlags fill in defaults and lead to logoutWithParams, which dispatches on the reason
 * and then applies any storage reset the token mode asks for. doLogoutAndPause makes the session
 * call and clears tokens.
 */
package cylerel.shared.app;

import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.AuthCode;

import app.broker.AppServices;

import control.AuthModes;
import control.Control;
import control.LogoutReason;

import util.AuthMode;

import utils.LogUtils;
import util.StringUtils;

public abstract class LogoutHelper {

    public static void logout(final LogoutReason reason) {
        logoutWithFlags(reason, true, AuthModes.DEFAULT);
    }

    public static void logoutWithFlags(final LogoutReason reason, final boolean willReLogin, final AuthMode tokenType) {
        logoutWithParams(reason, willReLogin, tokenType, new MobileAuthParams());
    }

    public static void logoutWithParams(final LogoutReason reason, final boolean willReLogin, final AuthMode tokenType, final MobileAuthParams authParams) {
        logLogoutReason(reason, willReLogin);
        // Read before dispatch; the TOKEN_INVALID, USER_SWITCH and TIMEOUT/INACTIVITY branches use
        // it to force reauthentication.
        final boolean backProcessRunning = getSessionManager().isBackgroundProcessRunning();
        final boolean tradingEnabled = Control.getInstance().isTradingEnabled();
        if(reason == LogoutReason.USER_LOGOUT){
            doLogoutAndPauseReadOnly(willReLogin, authParams);
        }else if(reason == LogoutReason.TOKEN_INVALID){
            // Example: with willReLogin false but trading enabled, the session still
            // reauthenticates; this branch always clears cached tokens.
            final boolean doReauth = willReLogin || backProcessRunning || tradingEnabled;
            doLogoutAndPause(doReauth, true, false, authParams, reason, tokenType);
        }else if(reason == LogoutReason.SESSION_CLOSED || reason == LogoutReason.DISCONNECTED || reason == LogoutReason.SERVER_LOGOUT || reason == LogoutReason.ACCOUNT_CHANGED){
            // These reasons skip read-only pausing and keep tokens.
            doLogoutAndPause(willReLogin, false, true, authParams, reason, tokenType);
        }else if(reason == LogoutReason.RESTART){
            doLogoutAndPause(willReLogin, false, false, authParams, reason, tokenType);
        }else if(reason == LogoutReason.TIMEOUT || reason == LogoutReason.INACTIVITY){
            doLogoutAndPauseReadOnly(willReLogin || backProcessRunning, authParams);
        }else if(reason == LogoutReason.USER_SWITCH){
            // KEEP_TOKENS keeps tokens; any other mode clears them.
            final boolean clearTokens = AuthModes.KEEP_TOKENS != tokenType;
            final boolean shouldReAuth = willReLogin || backProcessRunning || tradingEnabled;
            doLogoutAndPause(shouldReAuth, clearTokens, false, authParams, reason, tokenType);
        }else if(reason ==  LogoutReason.RELOGIN) {
            doLogoutAndPauseReadOnly(true /* reauth */, authParams);
        }else if(reason ==  LogoutReason.EXIT) {
            doLogoutAndPause(false /* reauth */, false, false, authParams, reason, tokenType);
        }else {
            // Unlisted reasons log out only when startup params are present; otherwise only the
            // log line and the storage reset below happen.
            if (AppStartupParamsMgr.hasStartupParams()) {
                doLogoutAndPause(willReLogin, false, true, authParams, reason, tokenType);
            }
        }
        // Applied after any branch, including an unlisted reason that did nothing above.
        if( AuthModes.RESET_SESSION == tokenType) {
            getPersistentStorage().resetSession();
        }else if( AuthModes.RESET_AUTH_STORE == tokenType) {
            getPersistentStorage().getPstStorage().clear();
        }
    }

    public static cylerel.shared.persistent.PersistentStore getPersistentStorage() {
        return AppServices.getPersistentStore();
    }

    public static BaseClient getSessionManager() {
        return BaseClient.getInstance();
    }

    /**
     * Variant that clears no tokens, allows the read-only pause, and passes on no reason or mode.
     */
    public static void doLogoutAndPauseReadOnly(final boolean reauthenticate, final MobileAuthParams authParams) {
        doLogoutAndPause(reauthenticate, false, false, authParams, null, null);
    }

    public static void doLogoutAndPause(final boolean reauthenticate, final boolean clearCachedPassword, final boolean noPauseReadOnly,
                                        final MobileAuthParams authParams, final LogoutReason reason, final AuthMode tokenType) {
        getSessionManager().logoutAndPause(reauthenticate, noPauseReadOnly, reason);
        if (clearCachedPassword) {
            // Token kind to clear: SESSION for competition modes, DEFAULT when the mode uses the
            // default token or authParams is null, and otherwise the kind from authParams.
            final boolean isCompetitionTokenType = tokenType != null && tokenType.usesDefaultToken();
            final AuthCode savedTokenType = authParams != null && !isCompetitionTokenType? authParams.getTokenKind() : AuthCode.DEFAULT;
            if (tokenType != null && tokenType.isCompetition()) {
                BaseClient.getInstance().clearTokensFor(AuthCode.SESSION);
                LogUtils.logWithFlag("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
            } else {
                BaseClient.getInstance().clearTokensFor(savedTokenType);
            }
        }
    }

    public static void logLogoutReason(final LogoutReason reason, boolean willReauthenticate) {
        final String msg = StringUtils.concat(
                "Logging out due to :",
                reason,
                " [toLogin=", String.valueOf(willReauthenticate), "]");
        LogUtils.logWithFlag(msg, true);
    }

}
