/*
 * Drives logins through the app's AccountSession against a StubBrokerServer that ServerSession
 * starts before each test and stops after it. The login goes on away from the test's thread, so
 * each test starts it with applyLogin and ConnectMode.FRESH and then polls with await until the
 * session is logged in or holds an error. Once the outcome is known, the tests check the accounts
 * that were loaded and the user name that was stored. They also check that logout ends the
 * session, that a token-invalid logout removes a stored token, and that a refusal keeps the
 * server's text.
 */
package app.login;


import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.SharedPreferences;

import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.ConnectMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.Account;
import account.AllocationDataHolder;
import control.AuthModes;
import control.Control;
import control.LogoutReason;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.LogoutHelper;
import cylerel.shared.persistent.PersistentConfig;
import login.LoginCredentials;
import stubs.broker.StubBrokerServer;
import tokens.TokenStore;

/**
 * A login through the app's session (AccountSession.applyLogin -> connect -> Control.login) against
 * the stand-in broker server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    @Test
    public void demoLogsInAndSeesItsAccountsAndIsRemembered() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        // The error is part of the condition so that a refused login ends the wait early instead
        // of polling for a login that never comes.
        await(() -> session.isLoggedIn() || session.loginError() != null);

        assertTrue("login error: " + session.loginError(), session.isLoggedIn());
        List<String> ids = new ArrayList<>();
        for (Account a : AllocationDataHolder.accounts()) {
            ids.add(a.getId());
        }
        // Only membership is checked, so extra accounts or a different order in the server's data
        // still pass.
        assertTrue(ids.toString(), ids.contains("DU100001") && ids.contains("DU100002"));
        // The user name is written to the persistent config by the successful login, which is how
        // the next start can remember it.
        assertEquals("demo", PersistentConfig.instance.getUname());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("trader", "secret42", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertTrue("login error: " + session.loginError(), session.isLoggedIn());

        session.logout();
        // Logout also completes asynchronously, so the test waits for the flag to drop before
        // asserting.
        await(() -> !session.isLoggedIn());
        assertFalse(session.isLoggedIn());
        // Besides the live flag, the session must also report that no earlier login is left to
        // resume.
        assertFalse(session.hasExistingLogin());
    }

    @Test
    public void anInvalidTokenLogoutClearsEveryStoredToken() throws Exception {
        // ServerSession.login is used here instead of applyLogin plus await, because only a
        // logged-in state is needed before the logout.
        ServerSession.login("trader", "secret42");
        // the app's start sets the secondary token store up (BaseClient.releaseResources)
        BaseClient.getInstance().secondaryTokenStore.init(RuntimeEnvironment.getApplication());
        SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences(TokenStore.PREFS, 0);
        // commit writes synchronously, so the key is on disk before the logout below reads or
        // clears the preferences.
        tokens.edit().putString("SOFT_TOKEN", "t").commit();
        LogoutHelper.logoutWithParams(LogoutReason.TOKEN_INVALID, false, AuthModes.DEFAULT,
                new MobileAuthParams().setCustomMaskId(XYZSessionTokenType.PERM_TOKEN.loginCustomMaskId()));
        // Only this one key is asserted; the logout with TOKEN_INVALID and the permanent-token
        // mask must have removed it from the TokenStore preferences.
        assertFalse(tokens.contains("SOFT_TOKEN"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersText() throws Exception {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "wrong", null, false), ConnectMode.FRESH);
        // Only the error ends this wait, because a wrong password never sets the logged-in flag.
        await(() -> session.loginError() != null);

        assertFalse(session.isLoggedIn());
        // The text must equal the server's refusal exactly, not a text of the app's own.
        assertEquals("Invalid user name or password", session.loginError());
    }
}
