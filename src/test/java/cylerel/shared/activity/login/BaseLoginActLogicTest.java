/*
 * Tests the login logic's field checks against a bare activity that shows the real login layout
 * and implements LoginScreen. setUp initialises config, strings and storage before it builds the
 * activity, because the logic reads them. It then wraps the activity in a BaseLoginActLogic whose
 * click handler does nothing, so only submitCredentials is exercised. submit fills both fields and
 * records in outcome which callback fired. Each test then checks those flags and the text of the
 * latest toast.
 */
package cylerel.shared.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import callbacks.LoginResultCallback;
import cylerel.app.R;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.tooltip.Tooltip;
import login.LoginCredentials;
import strings.ResourceStrings;

/** The login form refuses an empty field before anything is sent, and says which one. */
@RunWith(RobolectricTestRunner.class)
public class BaseLoginActLogicTest {

    /** The login form (p03_login_activity) as the login logic sees it. */
    public static class LoginForm extends FragmentActivity implements LoginScreen {
        /**
         * Inflating p03_login_activity gives the username and password fields that submit looks up
         * by id.
         */
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(R.layout.p03_login_activity);
        }

        @Override
        public View findViewById(int id) {
            // This override only delegates to the activity's own lookup.
            return super.findViewById(id);
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public FragmentActivity getFragmentActivity() {
            return this;
        }

        /**
         * The form is always tested as a login without full access.
         */
        @Override
        public boolean isFullAccessLogin() {
            return false;
        }

        /**
         * Left empty because no test checks tooltips.
         */
        @Override
        public void showTooltip(Tooltip tooltip, View anchor) {
        }
    }

    private LoginForm form;
    private BaseLoginActLogic logic;
    /**
     * Index 0 is set by onFailure and index 1 by onSuccess. JUnit builds a new test instance for
     * each test, so both flags start false every time.
     */
    private final boolean[] outcome = new boolean[2]; // failed, succeeded

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PersistentConfig.initialize(app);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        form = Robolectric.buildActivity(LoginForm.class).setup().get();
        // onLoginClick is overridden to do nothing, so the tests go straight through
        // submitCredentials and no click path runs.
        logic = new BaseLoginActLogic(form, 0, 0) {
            @Override
            public void onLoginClick(View view) {
            }
        };
    }

    private void submit(String user, String password) {
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // The callback only flips the flags; which of them ends up true shows whether the
        // credentials were refused.
        logic.submitCredentials(new LoginResultCallback() {
            @Override
            public void onFailure() {
                outcome[0] = true;
            }

            @Override
            public void onSuccess(LoginCredentials credentials) {
                outcome[1] = true;
            }
        }, false);
    }

    @Test
    public void emptyPasswordIsRefusedWithItsMessage() {
        // A password of two spaces counts as empty. Failure fires, success does not, and the toast
        // shows passwordRequired.
        submit("demo", "  ");
        assertTrue(outcome[0]);
        assertFalse(outcome[1]);
        assertEquals(form.getString(R.string.passwordRequired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyUserNameIsNamedFirst() {
        // With both fields empty, the toast names the user name, so that field is checked before
        // the password.
        submit("", "");
        assertTrue(outcome[0]);
        assertEquals(form.getString(R.string.usernameRequired), ShadowToast.getTextOfLatestToast());
    }
}
