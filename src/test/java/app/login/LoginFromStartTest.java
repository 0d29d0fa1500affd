/*
 * Runs the app under Robolectric from its start or login screen through to the main screen,
 * against a StubBrokerServer pointed at by the "cylerel.server" system property, with SSL off.
 * Tests type into the screens' fields and tap their buttons. They then poll with waitFor or
 * FromStart.waitFor, which run the main looper while the connection's threads work, and look for
 * texts in view trees, showing dialogs and the latest toast. Several tests stop the server
 * mid-test. Restarting it on the same port stands for a connection coming back, while
 * FromStart.server() stands for a new start of the app. State shared across tests, such as
 * PersistentConfig.instance and the paper-trading flag, is reset in finally blocks.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import account.Account;
import account.AllocationDataHolder;
import cylerel.activity.image.StartupActivity;
import cylerel.activity.login.LoginActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.shared.persistent.PersistentConfig;
import resources.ViewIds;
import stubs.broker.StubBrokerServer;

/** The app from its start screen through the login screen against the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFromStartTest {
    private StubBrokerServer server;

    @Before
    public void startServer() throws Exception {
        server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        // The app takes its server address from this property, so it has to be set before any
        // screen connects; the port is whatever the server reports.
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        // Obtains the application before the config lines below use PersistentConfig.instance.
        RuntimeEnvironment.getApplication();
        // The app connects to the loopback server with SSL off.
        PersistentConfig.instance.setUseSsl(false);
        PersistentConfig.instance.putBoolean("FORCE_SHOW_SSL", true);
    }

    @After
    public void stopServer() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void loginOpensMainScreenWithTheUsersAccounts() throws Exception {
        Activity login = loginWith("demo", "demo123");
        // Only the started Intent is checked; the main screen activity itself is never built in
        // this test.
        Intent main = waitFor(() -> nextStarted(login, NavMenuBlankActivity.class));
        assertNotNull("main screen not started after login", main);
        assertTrue(AccountSession.getInstance().isLoggedIn());
        List<String> ids = new ArrayList<>();
        for (Account a : AllocationDataHolder.accounts()) {
            ids.add(a.getId());
        }
        // Unlike the looser check in LoginFlowTest, this demands exactly these two accounts in
        // this order.
        assertEquals("[DU100001, DU100002]", ids.toString());
    }

    @Test
    public void wrongPasswordShowsTheServersText() throws Exception {
        Activity login = loginWith("demo", "wrong");
        String text = "Invalid user name or password";
        // The ternary turns the boolean check into a non-null value that waitFor can return; null
        // after the time limit makes assertNotNull fail.
        assertNotNull("login screen does not show: " + text, waitFor(() -> shown(login, text) ? text : null));
        // the failed login clears the typed password (BaseMainLoginActivity.clearPasswordIfNeeded)
        assertEquals("", FromStart.waitFor("the password field cleared", () -> {
            String typed = ((EditText) login.findViewById(ViewIds.password)).getText().toString();
            // The empty string is non-null, so the wait ends with it, and the outer assertEquals
            // then compares it to "".
            return typed.isEmpty() ? typed : null;
        }));
    }

    @Test
    public void aRefusedPasswordKeepsTheTypedUserName() throws Exception {
        // A first successful login as demo makes the next start prefill "demo".
        FromStart.mainScreen("demo", "demo123");
        FromStart.stop(server);
        // A new server through FromStart.server() acts as a new start of the app, which should
        // still remember the last user.
        server = FromStart.server();
        Activity login = FromStart.loginScreen();
        EditText user = login.findViewById(ViewIds.username);
        EditText password = login.findViewById(ViewIds.password);
        assertEquals("demo", user.getText().toString());
        user.setText("hedger");
        password.setText("hedge99");
        FromStart.tap(login.findViewById(ViewIds.loginButton));
        FromStart.waitFor("the refusal", () -> shown(login, "Invalid user name or password"));
        // Waiting for the clearing first keeps it from wiping the second password typed below.
        FromStart.waitFor("the password field cleared", () -> password.getText().length() == 0);
        // The refusal must keep the user name the user typed, not bring back the remembered
        // "demo".
        assertEquals("hedger", user.getText().toString());
        password.setText("hedge55");
        FromStart.tap(login.findViewById(ViewIds.loginButton));
        assertNotNull(FromStart.waitFor("the main screen", () -> FromStart.nextStarted(login, NavMenuBlankActivity.class)));
    }

    @Test
    public void aLoginAfterALogoutShowsNoReconnectNotice() throws Exception {
        FromStart.mainScreen("demo", "demo123");
        FromStart.stop(server);
        server = FromStart.server();
        // A second user logs in after the first session was stopped; any leftover reconnect state
        // would show as the notice checked below.
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        // Pending work is let run so that a late notice would already be on screen when it is
        // looked for.
        ServerSession.settle();
        assertFalse("no connection was lost", shown(main, "The connection is back."));
    }

    @Test
    public void aDroppedConnectionIsMadeAgainWhenTheServerIsBack() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        // The port is kept so the restarted server listens at the address the app keeps trying.
        int port = server.port();
        server.close();
        FromStart.waitFor("the app connecting again", () -> shown(main, "Connecting"));
        // Restarting on the same port with the default data lets the app's reconnect attempts
        // succeed.
        server = StubBrokerServer.start(port, StubBrokerServer.defaultData());
        // the user closes the notice, as the later notices wait for it
        FromStart.tapInDialog(FromStart.waitFor("the notice", () -> dialogOn(main, "The connection is back.")), "OK");
        // Opening the portfolio and finding MSFT there shows that data flows again over the new
        // connection.
        FromStart.waitForText(FromStart.openPage(main, app.broker.AppServices.getRouter().portfolioFragment()), "MSFT");
    }

    /** A reply whose handling fails on the connection's thread drops the connection: the app connects again and says so. */
    @Test
    public void aReplyWhoseHandlingFailsIsADropTheAppComesBackFrom() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        // The callback throws on the first update, so the failure happens while the reply is being
        // handled; false is passed as requestPortfolio's last argument.
        control.Control.getInstance().requestPortfolio(new portfolio.PortfolioCallback() {
            @Override
            public void onPortfolioUpdate(portfolio.PortfolioUpdates.Update update) {
                throw new IllegalStateException("the reply's handling failed");
            }

            @Override
            public void onPortfolioError(String error) {
            }
        }, false);
        // The server is never stopped here, so the notice can only come from the app reconnecting
        // after the failed handling.
        FromStart.tapInDialog(FromStart.waitFor("the notice", () -> dialogOn(main, "The connection is back.")), "OK");
    }

    @Test
    public void aDroppedConnectionShowsOnTheScreenInFront() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("hedger", "hedge55");
        // With the login screen stopped, the main screen is the one in front, and the dialogs must
        // be attached to it.
        FromStart.stopLoginScreen();
        int port = server.port();
        server.close();
        // dialogOn matches only dialogs whose context unwraps to the main screen, not ones left on
        // another activity.
        Dialog connecting = FromStart.waitFor("Connecting on the main screen", () -> dialogOn(main, "Connecting"));
        // The connecting dialog must let the user cancel the attempt.
        assertTrue(FromStart.shownTexts(connecting).contains("Cancel"));
        server = StubBrokerServer.start(port, StubBrokerServer.defaultData());
        FromStart.tapInDialog(FromStart.waitFor("the notice on the main screen", () -> dialogOn(main, "The connection is back.")), "OK");
    }

    @Test
    public void anEmptyFieldIsNamedAndNoLoginStarts() throws Exception {
        Activity login = FromStart.loginScreen();
        ((EditText) login.findViewById(ViewIds.username)).setText("");
        // performClick runs the field check at once, so the toast can be read without waiting.
        login.findViewById(ViewIds.loginButton).performClick();
        assertEquals("Username required", String.valueOf(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(ViewIds.username)).setText("demo");
        login.findViewById(ViewIds.loginButton).performClick();
        assertEquals("Password required", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Neither flag may be set, which shows that validation stopped the login before it began.
        assertTrue(!AccountSession.getInstance().isLoggingIn() && !AccountSession.getInstance().isLoggedIn());
    }

    @Test
    public void aMaintenanceNoticeShowsOnTheOpenLoginScreen() throws Exception {
        Activity login = FromStart.loginScreen();
        // The try/finally clears the maintenance text from the LoginLifecycleManager singleton so
        // it does not show on later tests' screens.
        try {
            cylerel.shared.activity.login.LoginLifecycleManager.getInstance().setMaintenanceText("Maintenance on Saturday 02:00-04:00 ET");
            FromStart.waitForText(login, "Maintenance on Saturday 02:00-04:00 ET");
            View banner = login.findViewById(cylerel.app.R.id.gstat_maintenance_banner);
            // isShown alone can be true for a view never laid out; a nonzero width and height show
            // that it was really drawn.
            assertTrue("the banner shows", banner.isShown() && banner.getWidth() > 0 && banner.getHeight() > 0);
        } finally {
            cylerel.shared.activity.login.LoginLifecycleManager.getInstance().setMaintenanceText(null);
        }
    }

    @Test
    public void theLoginScreenOffersItsResetPasswordLink() throws Exception {
        Activity login = FromStart.loginScreen();
        assertTrue("the reset password link shows", login.findViewById(ViewIds.resetPassword).isShown());
    }

    @Test
    public void logOutFromTheDrawerGoesBackToTheLoginScreen() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        // Each poll scrolls every list to its end so the drawer binds its footer rows, then
        // searches for the clickable Log out row.
        View logOut = FromStart.waitFor("the drawer's Log out row", () -> {
            scrollToEnd(main.getWindow().getDecorView());
            return clickable(main.getWindow().getDecorView(), "Log out");
        });
        logOut.performClick();
        // the confirmation (dialog 3): Robolectric's showDialog only asks onCreateDialog(int), Android asks (int, Bundle)
        assertEquals(3L, (long) Shadows.shadowOf(main).getLastShownDialogId());
        AlertDialog confirm = ReflectionHelpers.callInstanceMethod(main, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        // The dialog is shown first, because AlertDialog creates its buttons only then and
        // getButton would otherwise return null.
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the logout must start the login screen from the main screen.
        assertNotNull("login screen after Log out", FromStart.waitFor("the login screen", () -> FromStart.nextStarted(main, LoginActivity.class)));
        assertTrue(!AccountSession.getInstance().isLoggedIn());
    }

    @Test
    public void theNextStartRemembersTheUser() throws Exception {
        FromStart.stop(server);
        // Dropping PersistentConfig.instance makes the next start read what the previous login
        // stored instead of the copy held in memory.
        server = startWithStoredSettings();
        FromStart.mainScreen("trader", "secret42");
        FromStart.stop(server);
        server = startWithStoredSettings();
        Activity login = FromStart.loginScreen();
        // The login screen must open with the last user's name already filled in.
        assertEquals("trader", ((EditText) login.findViewById(ViewIds.username)).getText().toString());
    }

    @Test
    public void paperLoginFromTheMenuLogsInAPaperSession() throws Exception {
        LoginActivity login = FromStart.loginScreen();
        try {
            FromStart.tap(FromStart.waitFor("the menu icon", () -> login.findViewById(cylerel.app.R.id.vertical_ellipsis_icon_id)));
            FromStart.tapInDialog(FromStart.shownDialog(login), "Paper login");
            android.widget.CompoundButton chooser = (android.widget.CompoundButton) login.findViewById(cylerel.app.R.id.paperTrading);
            // Choosing Paper login must check the footer's paperTrading chooser before the login
            // is sent.
            FromStart.waitFor("the footer's chooser on paper", () -> chooser.isShown() && chooser.isChecked());
            ((EditText) login.findViewById(ViewIds.username)).setText("trader");
            ((EditText) login.findViewById(ViewIds.password)).setText("secret42");
            FromStart.tap(login.findViewById(ViewIds.loginButton));
            FromStart.waitFor("the main screen", () -> FromStart.nextStarted(login, NavMenuBlankActivity.class));
            // The last entry of loginPaperFlags is the flag sent by the login just made; "1" marks
            // a paper login.
            assertEquals("1", server.loginPaperFlags.get(server.loginPaperFlags.size() - 1));
            assertTrue(AccountSession.getInstance().isPaperTrading());
        } finally {
            // the next tests' logins are live
            PersistentConfig.instance.setPaperTrading(false);
        }
    }

    @Test
    public void aLiveLoginAfterAPaperSessionIsNotSimulated() throws Exception {
        try {
            // A paper session comes first, so the flag is stored as paper when the app starts
            // again below.
            loginFromTheMenu(FromStart.loginScreen(), "Paper login", "trader", "secret42");
            FromStart.stop(server);
            server = FromStart.server();
            LoginActivity login = FromStart.loginScreen();
            android.widget.CompoundButton chooser = (android.widget.CompoundButton) login.findViewById(cylerel.app.R.id.paperTrading);
            // After the restart, the footer must still show paper, since that is what the next
            // login would send.
            assertTrue("the footer shows the paper mode the next login sends", chooser.isShown() && chooser.isChecked());
            // Choosing Live login from the menu must override the stored paper mode.
            NavMenuBlankActivity main = loginFromTheMenu(login, "Live login", "hedger", "hedge55");
            FromStart.openMenu(main);
            FromStart.waitForText(main, ".*U400001.*");
            // "0" must be the flag of this latest login, marking it as live.
            assertEquals("0", server.loginPaperFlags.get(server.loginPaperFlags.size() - 1));
            // The whole list of shown texts is the failure message, which makes a stray
            // "Simulated" easy to find.
            assertFalse(FromStart.shownTexts(main).toString(), FromStart.shownTexts(main).toString().contains("Simulated"));
        } finally {
            PersistentConfig.instance.setPaperTrading(false);
        }
    }

    /** The login screen's menu picks the mode (its row of that title), then the user logs in: the main screen. */
    private static NavMenuBlankActivity loginFromTheMenu(LoginActivity login, String mode, String user, String password) throws Exception {
        FromStart.tap(FromStart.waitFor("the menu icon", () -> login.findViewById(cylerel.app.R.id.vertical_ellipsis_icon_id)));
        FromStart.tapInDialog(FromStart.shownDialog(login), mode);
        ((EditText) login.findViewById(ViewIds.username)).setText(user);
        ((EditText) login.findViewById(ViewIds.password)).setText(password);
        FromStart.tap(login.findViewById(ViewIds.loginButton));
        // Unlike nextStarted, FromStart.open returns a running activity, which the caller needs
        // for its menu and texts.
        return FromStart.open(login, NavMenuBlankActivity.class);
    }

    /** A start of the app that reads its settings from this test's storage (the static config may be an earlier test's). */
    private static StubBrokerServer startWithStoredSettings() throws Exception {
        // Nulling the static instance lets initialize build a new config from this test's stored
        // preferences.
        PersistentConfig.instance = null;
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        return FromStart.server();
    }

    /** Lists scroll to their last row (the drawer's footer), as a user scrolls down. */
    private static void scrollToEnd(View view) {
        // A RecyclerView without an adapter is instead searched as a plain ViewGroup. With 12
        // items, for example, it scrolls to position 11.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
        } else if (view instanceof ViewGroup) {
            // A RecyclerView that has an adapter is scrolled, not descended into; only other
            // groups are walked recursively.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The clickable view holding the shown text (a row and its label). */
    private static View clickable(View view, String text) {
        // contentEquals requires the whole label to match, unlike contains(), so "Log out" does
        // not match a longer label that includes it.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            // Walks up from the label to the first ancestor with a click listener; the walk stops
            // when a parent is no longer a View, such as the window root.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null lets FromStart.waitFor keep polling until the row is bound.
        return null;
    }

    /** StartupActivity opens the login screen; the credentials are typed there and Log in is pressed. */
    private Activity loginWith(String user, String password) throws Exception {
        // setup() takes the activity through create, start and resume, so it runs its start logic
        // as on a device.
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent intent = waitFor(() -> nextStarted(startup, LoginActivity.class));
        assertNotNull("login screen not started", intent);
        // The login screen is built from the Intent the start screen sent, so it receives that
        // Intent's extras.
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        LoginSubscription sub = AccountSession.getInstance().getLoginSubscription();
        // The credentials are typed only once the login subscription reports the login screen, so
        // the form is ready for them.
        assertNotNull("login form not ready", waitFor(() -> sub.isInLoginScreen() ? true : null));
        ((EditText) login.findViewById(ViewIds.username)).setText(user);
        ((EditText) login.findViewById(ViewIds.password)).setText(password);
        login.findViewById(ViewIds.loginButton).performClick();
        return login;
    }

    private static Intent nextStarted(Activity from, Class<?> target) {
        // getNextStartedActivity removes each Intent it returns, so Intents for other classes are
        // dropped on the way; the application's queue is checked once the activity's queue is
        // empty.
        for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null
                || (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The text is on the screen, in a dialog that shows or in the latest toast. */
    private static boolean shown(Activity screen, String text) {
        // The shown-dialog list can still hold dismissed dialogs, so only those still showing are
        // searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        // Only the latest toast counts; String.valueOf turns a missing toast into "null", which
        // the contains check can then test without a null error.
        return contains(screen.getWindow().getDecorView(), text)
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text);
    }

    /** The dialog showing the text over that screen, null if none. */
    private static Dialog dialogOn(Activity screen, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && screenOf(dialog.getContext()) == screen && contains(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    private static Context screenOf(Context context) {
        // Dialogs often carry a wrapping context, so wrappers are peeled off until an Activity or
        // a non-wrapper is reached, and that is compared to the screen.
        return context instanceof ContextWrapper && !(context instanceof Activity) ? screenOf(((ContextWrapper) context).getBaseContext()) : context;
    }

    private static boolean contains(View view, String text) {
        // This is a substring match over visible TextViews only, so hidden views with the text do
        // not count.
        return FromStart.find(view, v -> v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) != null;
    }

    /**
     * The probe may throw, and a null answer means "not yet"; any non-null value ends the wait.
     */
    interface Probe<T> {
        T get() throws Exception;
    }

    /** Runs the main looper (the login goes on on the connection and worker threads) until the probe answers. */
    private static <T> T waitFor(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + FromStart.LIMIT_MS; System.currentTimeMillis() < end; ) {
            // Runs main looper tasks due within the next 100 ms, so callbacks posted from the
            // connection's threads get delivered.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = probe.get();
            if (value != null) {
                return value;
            }
            // The real sleep gives the connection and worker threads time to progress between
            // looper runs.
            Thread.sleep(50);
        }
        // Null after FromStart.LIMIT_MS; callers turn it into a failure with assertNotNull.
        return null;
    }
}
