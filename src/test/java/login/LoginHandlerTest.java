package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.AccountMessage;

/** The login reply (wire-format "Session") decides between a logged in session and a rejected login. */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {
    private static final char SOH = '\u0001';

    private static AccountMessage message(String... fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(f).append(SOH);
        }
        return new AccountMessage(b.toString());
    }

    private static class Recorder extends LoginHandler {
        AccountMessage succeeded;
        String failedCode;
        String failedText;
        boolean failed;
        boolean loggedOff;

        @Override
        public void onLoginSucceeded(AccountMessage reply) {
            succeeded = reply;
        }

        @Override
        public void onLoginFailed(String errorCode, String errorText) {
            failed = true;
            failedCode = errorCode;
            failedText = errorText;
        }

        @Override
        public void onLoggedOff() {
            loggedOff = true;
        }
    }

    @Test
    public void acceptedLoginReachesTheSession() {
        Recorder handler = new Recorder();
        new LoginResultHandler(handler).onMessage(message("35=A", "320=1", "6179=1", "6174=tok", "6169=demo1"));
        assertTrue(handler.succeeded != null);
        assertEquals("tok", fields.AccountFields.SESSION_TOKEN.getString(handler.succeeded));
        assertTrue(!handler.failed);
    }

    @Test
    public void wrongPasswordIsARejectedLoginWithTheServerText() {
        Recorder handler = new Recorder();
        new LoginResultHandler(handler).onMessage(message("35=A", "320=1", "6179=0", "6175=401", "6049=Invalid user name or password"));
        assertNull(handler.succeeded);
        assertTrue(handler.failed);
        assertEquals("401", handler.failedCode);
        assertEquals("Invalid user name or password", handler.failedText);
    }

    @Test
    public void errorReplyFailsTheLogin() {
        Recorder handler = new Recorder();
        new LoginResultHandler(handler).onError("no server address set");
        assertTrue(handler.failed);
        assertEquals("no server address set", handler.failedText);
    }

    @Test
    public void logoutAnswerEndsTheSession() {
        Recorder handler = new Recorder();
        handler.onMessage(message("35=5", "320=2"));
        assertTrue(handler.loggedOff);
        assertTrue(!handler.failed);
    }

    @Test
    public void accessModeSwitchSendsTheMode() {
        String sent = new ReadWriteSwitchMessage(control.ControlFlags.READ_ONLY).encode();
        assertEquals("RW", fields.AccountFields.MESSAGE_TYPE.getString(new AccountMessage(sent)));
        assertEquals("2", fields.AccountFields.VALUE.getString(new AccountMessage(sent)));
    }
}
