/*
 * Drives a login through the login screen to the second-factor screen and answers it there.
 * Robolectric only records the intents the app starts, so each test builds the next screen from
 * the recorded intent. The authScreen field holds the second-factor screen last built by either
 * login helper. answer and started read that field, so one of those helpers must run before them.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cylerel.activity.login.AuthActivity;
import cylerel.activity.login.LoginActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import resources.ViewIds;

/**
 * A user whose login asks a second factor (stubs/server/data.txt: secure, code 246810): the login screen's right
 * password opens the second-factor screen, the code typed there finishes the login; a wrong code is refused and,
 * once the user has seen it, closes that screen, so that Log In again asks a new code.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorFromStartTest extends FromStartServerTest {
    /**
     * Set by loginAsSecureUser or secondFactorScreen, and replaced each time one of them runs;
     * null until then.
     */
    private Activity authScreen;

    @After
    public void closeAuthScreen() {
        // A test that fails before the second-factor screen opens leaves this null.
        if (authScreen != null) {
            authScreen.finish();
        }
    }

    @Test
    public void theCodeOnTheSecondFactorScreenOpensTheMainScreen() throws Exception {
        LoginActivity login = loginAsSecureUser();
        assertEquals("Security code", prompt(authScreen));
        // Only the code finishes the login, so the right password alone must not log the session
        // in.
        assertFalse("logged in before the second factor", AccountSession.getInstance().isLoggedIn());

        answer("246810");
        // The message is built once, when waitFor is called, so it shows the login error at that
        // moment.
        Intent main = FromStart.waitFor("the main screen after the second factor (login error: "
                + AccountSession.getInstance().loginError() + ")", () -> started(login, NavMenuBlankActivity.class));
        assertNotNull(main);
        FromStart.waitFor("logged in", AccountSession.getInstance()::isLoggedIn);
        assertNull(AccountSession.getInstance().loginError());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginActivity login = loginAsSecureUser();
        answer("111111");
        assertEquals("Invalid security code", FromStart.waitFor("the refusal", () -> AccountSession.getInstance().loginError()));
        assertFalse(AccountSession.getInstance().isLoggedIn());
        // started looks at both screens, so a main screen opened from either one would fail this
        // check.
        assertNull("main screen opened after a wrong code", started(login, NavMenuBlankActivity.class));
        // the refusal is shown to the user (the login's error dialog)
        FromStart.waitFor("a dialog showing: Invalid security code", () -> {
            // getShownDialogs also keeps dialogs that have since closed, so isShowing limits the
            // match to one still on screen.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && FromStart.shownTexts(d).contains("Invalid security code")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void afterAWrongCodeTheScreenClosesAndTheRightCodeThenLogsIn() throws Exception {
        // Controllers rather than plain activities, so the login screen can be paused, stopped and
        // restarted as Android does when another screen covers it and then closes.
        ActivityController<LoginActivity> login = FromStart.loginScreenShown();
        ActivityController<AuthActivity> auth = secondFactorScreen(login);
        answer("111111");
        // The lambda returns the dialog itself rather than true, so tapInDialog gets the dialog
        // whose OK it presses.
        FromStart.tapInDialog(FromStart.waitFor("a dialog showing: Invalid security code", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && FromStart.shownTexts(d).contains("Invalid security code")) {
                    return d;
                }
            }
            return null;
        }), "OK");
        // Only after the app has finished the screen is it taken down, in the order Android
        // follows.
        FromStart.waitFor("the second-factor screen closed", authScreen::isFinishing);
        auth.pause().stop().destroy();
        // secondFactorScreen left the login screen stopped; it must be resumed before the second
        // Log In.
        login.restart().resume();

        // This builds a new second-factor screen and stores it in authScreen, so answer types into
        // it and not into the closed one.
        secondFactorScreen(login);
        answer("246810");
        FromStart.waitFor("the main screen after the right code (login error: "
                + AccountSession.getInstance().loginError() + ")", () -> started(login.get(), NavMenuBlankActivity.class));
    }

    /** Start -> login screen -> secure/guard77 -> Log in -> the second-factor screen, shown. */
    private LoginActivity loginAsSecureUser() throws Exception {
        LoginActivity login = FromStart.loginScreen();
        ((EditText) login.findViewById(ViewIds.username)).setText("secure");
        ((EditText) login.findViewById(ViewIds.password)).setText("guard77");
        login.findViewById(ViewIds.loginButton).performClick();
        Intent auth = FromStart.waitFor("the second-factor screen (login error: " + AccountSession.getInstance().loginError() + ")",
                () -> started(login, AuthActivity.class));
        // The screen is built and set up from the intent the login screen started, since
        // Robolectric does not launch it by itself.
        authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        return login;
    }

    /** On the login screen: secure/guard77 -> Log In -> the second-factor screen, shown over it as Android shows it. */
    private ActivityController<AuthActivity> secondFactorScreen(ActivityController<LoginActivity> login) throws Exception {
        ((EditText) login.get().findViewById(ViewIds.username)).setText("secure");
        ((EditText) login.get().findViewById(ViewIds.password)).setText("guard77");
        FromStart.tap(login.get().findViewById(ViewIds.loginButton));
        Intent intent = FromStart.waitFor("the second-factor screen", () -> started(login.get(), AuthActivity.class));
        // The login screen is paused and stopped before the new screen is set up, the order
        // Android keeps when one screen covers another.
        login.pause().stop();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        authScreen = auth.get();
        return auth;
    }

    /** Types the code on the second-factor screen and presses its button. */
    private void answer(String code) {
        // Widgets are found by class among the direct children of the content view's first child,
        // not by id. Every EditText there gets the code.
        ViewGroup root = (ViewGroup) ((ViewGroup) authScreen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText(code);
            }
        }
        // A separate loop, so every field holds the code before any button is clicked. Each Button
        // child is clicked.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Returns the first direct child that is a TextView but neither an EditText nor a Button, both
     * of which extend TextView; null if there is none.
     */
    private static String prompt(Activity auth) {
        ViewGroup root = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button)) {
                return String.valueOf(((TextView) v).getText());
            }
        }
        return null;
    }

    /** The screen of that class started by the login screen, the second-factor screen or the app. */
    private Intent started(Activity login, Class<?> screen) {
        // The login screen is asked first; the second-factor screen is asked only when that gives
        // null and one has been built.
        Intent i = FromStart.nextStarted(login, screen);
        return i == null && authScreen != null ? FromStart.nextStarted(authScreen, screen) : i;
    }
}
