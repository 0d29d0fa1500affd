/*
 * Contract between the async prompt, toast and wizard managers and the object hosting them,
 * extended with the login flow's callbacks. The managers use activity() to find where to show
 * things and post() to defer their checks. The remaining members expose login state, auth steps,
 * session events and demo mail confirmation to the login subscription.
 */
package cylerel.shared.app;

import android.app.Activity;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;

/**
 * Also a LoginListener and the host for bulletin message handling, so one object serves all three
 * roles.
 */
public interface AsyncHost extends login.LoginListener, cylerel.shared.bulletin.BulletinsMessageHandler.Host {
    /**
     * May return null; the managers then skip showing and leave their pending items queued.
     */
    Activity activity();
    void showDemoMailConfirmation(final UserDemoMailConfirmation view);
    void setLoginCredentials(final login.LoginCredentials credentialsOld);
    /**
     * Used by the managers to run display checks later instead of inside the caller.
     */
    void post(final Runnable runnable);
    boolean isActive();
    StatefulSubscriptionActivity.ActivityState getActivityState();
    void showMessage(final String s);
    boolean isLoggedIn();
    void refresh();
    void onB2fRoClick();
    /**
     * Takes a domain, while demoMailState below takes a user name.
     */
    UserDemoMailConfirmation.State getDemoMailConfirmationState(final String domain);
    cylerel.shared.activity.login.LoginFlow getLoginFlow();
    notification.NotificationCenter getNotificationCenter();
    login.LoginCredentials getLoginCredentials();

    // The login flow's side (LoginSubscription): auth requests of the server, login outcome, session questions.
    com.connection.auth2.LoadedTokenDataList loadTokens(com.connection.auth2.LoadedTokenDataList.ReadTokensMode mode);
    cylerel.shared.activity.login.LoginController getLoginCallbacks();
    UserDemoMailConfirmation.State demoMailState(String userName);
    com.connection.auth2.XYZSessionTokenType sessionTokenType();
    boolean canAutoLogin();
    boolean canUseReadOnly();
    boolean hasSession();
    boolean hasSessionState();
    boolean hasStoredTokens();
    boolean isAuthRunning();
    boolean isGuestLogin();
    boolean isLoginFinished();
    boolean isPlatformReady();
    boolean isReadOnlyAllowed();
    boolean isRedirecting();
    void addAuthListener(com.connection.auth2.AuthEvents.Listener listener);
    void addLoginProgress(int progress);
    void authError(String message, com.connection.auth2.MobileAuthParams params);
    void loginError(util.ErrorInfo error, com.connection.auth2.MobileAuthParams params);
    void logout(boolean keepTokens);
    void onActivityShown(android.app.Activity activity);
    void onAuth(com.connection.auth2.AuthProcessor processor);
    void onAuthCode(String authCode);
    void onChallengeAuth(com.connection.auth2.ChallengeAuth auth);
    void onCompetition(String message);
    void onDemoEmailConfirmation(UserDemoMailConfirmation confirmation);
    void onDsaTokenDelivered();
    void onLoggedOut();
    void onLoggingOut();
    void onLogin(login.LoginInfo info, com.connection.auth2.MobileAuthParams params);
    void onLoginActivityStarted(android.app.Activity activity);
    void onPermanentTokenReceived(com.connection.auth2.PermanentToken token);
    void onSecondFactorSelection(com.connection.auth2.SecondFactorAuth auth);
    void onSessionStarted();
    void onSubscribed();
    void onSwtkAuth(com.connection.auth2.AuthProcessor processor, com.connection.auth2.AuthenticationMessageSWTK.Details details);
    void onTwoFactorAuth(com.connection.auth2.TwoFactorAuth auth);
    void onUnsubscribed();
    void openContactUsPin();
    void passwordExpiry(long days);
    void reconnect(login.LoginCredentials credentials);
    void redirect(String hostPort);
    void runOnLoginThread(Runnable task);
    void setSsoRedirect(cylerel.shared.web.WebAppOptions options);
    void showPendingError();
    /** The current auth request of the server (null when none). */
    com.connection.auth2.AuthProcessor authProcessor();
    /** The user's answer to the current auth request. */
    void sendAuthResponse(String response);
}
