package app.login;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.connection.connect.ConnectMode;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import login.LoginCredentials;
import strings.ResourceStrings;
import stubs.broker.StubBrokerServer;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** The tests' way to the stand-in broker server: start it on loopback, set the app up to reach it, log in, stop. */
public final class ServerSession {

    private ServerSession() {}

    /** Starts the server on a free port and points the app's session at it. */
    public static StubBrokerServer start() throws Exception {
        StubBrokerServer server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        // the stand-in server is plain TCP: an emulator's debug settings turn SSL off
        PersistentConfig.instance.setUseSsl(false);
        PersistentConfig.instance.putBoolean("FORCE_SHOW_SSL", true);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        AccountSession.init();
        return server;
    }

    /** Logs in through the app's session and waits until the server answered. */
    public static AccountSession login(String user, String password) throws InterruptedException {
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials(user, password, null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertTrue("login: " + session.loginError(), session.isLoggedIn());
        return session;
    }

    /** Logs in (see login) and sets the user's own storage (watchlists, settings) up afresh for the screens that read it. */
    public static AccountSession loginWithUserStorage(String user, String password) throws InterruptedException {
        AccountSession session = login(user, password);
        UserPersistentStorage.initStorage(user, RuntimeEnvironment.getApplication());
        return session;
    }

    public static void stop(StubBrokerServer server) throws Exception {
        AccountSession.getInstance().logout();
        server.close();
        System.clearProperty("cylerel.server");
        settleAfterLogout();
    }

    /**
     * As settle, once the connection's thread has ended (what it hands on as it ends runs too); then the worker's
     * delayed tasks are dropped: Robolectric runs the worker's due tasks while it sets the next test up, before that
     * test has its application.
     */
    public static void settleAfterLogout() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("connection-")) {
                thread.join(5000);
            }
        }
        settle();
        cylerel.shared.app.AppWorker worker = cylerel.shared.app.AppWorker.peekInstance();
        if (worker != null) {
            worker.m_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The app's worker (a thread that outlives the test) runs what is queued on it, and the main looper what that
     * posted, until both are idle: the session's last state changes show in this test, not in the next one's start.
     */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            cylerel.shared.app.AppWorker worker = cylerel.shared.app.AppWorker.peekInstance();
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            if (worker != null && worker.post(done::countDown)) {
                done.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            if (org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Stops the server (see stop) and drops the user's storage that loginWithUserStorage set up. */
    public static void stopWithUserStorage(StubBrokerServer server) throws Exception {
        stop(server);
        UserPersistentStorage.resetInstance();
    }

    /** Runs the main looper until the condition holds, for FromStart.LIMIT_MS at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + FromStart.LIMIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
