package cylerel.shared.app;

import android.app.Activity;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;

/**
 * Services the async managers rely on: the current activity, which may be null, and post for
 * deferred checks.
 */
public interface AsyncHost extends login.LoginListener, cylerel.shared.bulletin.BulletinsMessageHandler.Host {
    Activity activity();
    void showDemoMailConfirmation(final UserDemoMailConfirmation view);
    void setLoginCredentials(final login.LoginCredentials credentialsOld);
    /**
     * Every manager defers its display check through this.
     */
    void post(final Runnable runnable);
    boolean isActive();
    StatefulSubscriptionActivity.ActivityState getActivityState();
    void showMessage(final String s);
    boolean isLoggedIn();
    void refresh();
    void onB2fRoClick();
    UserDemoMailConfirmation.State getDemoMailConfirmationState(final String domain);
    cylerel.shared.activity.login.LoginFlow getLoginFlow();
    notification.NotificationCenter getNotificationCenter();
    login.LoginCredentials getLoginCredentials();
}
