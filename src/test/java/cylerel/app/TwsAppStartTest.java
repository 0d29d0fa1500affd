/*
 * Tests the app's start under Robolectric against a local StubBrokerServer, whose address reaches
 * the app through the cylerel.server system property. Before each test a fresh server starts on a
 * free port and the property is set. After each test the server is closed and the property
 * cleared. The tests check three things: the application instance and its services, that setting
 * the platform context leads to TwsPlatform being initialized within ten seconds, and that
 * StartupActivity shows a ProgressBar inside its fragment holder.
 */
package cylerel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broker.AppServices;
import app.login.TwsPlatform;
import cylerel.activity.image.StartupActivity;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import stubs.broker.StubBrokerServer;

/**
 * The app's start as Android does it: Robolectric creates the Application the manifest names
 * (TwsApp), whose onCreate wires the platform services, loads the config and starts logging.
 */
@RunWith(RobolectricTestRunner.class)
public class TwsAppStartTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; server.port() reads back the chosen one.
        server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // Cleared so that no later test sees the port of a server that is already closed.
        System.clearProperty("cylerel.server");
    }

    @Test
    public void applicationStartsAndWiresItsServices() {
        TwsApp app = (TwsApp) RuntimeEnvironment.getApplication();

        // The error is part of the message, so a failed start shows its cause.
        assertNull("startup error: " + app.getStartupError(), app.getStartupError());
        assertSame(app, TwsApp.getInstance());
        assertTrue(AppServices.isInitialized());
        assertNotNull(PersistentConfig.instance);
        // The notifications the app posts go to its default channel, created at start.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("default"));
    }

    @Test
    public void startupScreenStartsThePlatform() throws Exception {
        // Called only so that the application exists before the platform context is set.
        RuntimeEnvironment.getApplication();
        // What the startup screen does once its subscription is ready.
        AppServices.setPlatformContext(BaseTwsPlatform.PlatformContext.TwsApp);
        // Polls for up to ten seconds. Idling the main looper runs the tasks posted to it, and the
        // short sleep gives background threads time to make progress. The loop ends as soon as the
        // platform reports it is initialized.
        long end = System.currentTimeMillis() + 10000;
        while (!TwsPlatform.isInitialized() && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // If the deadline passed without initialization, the failure is reported here.
        assertTrue(TwsPlatform.isInitialized());
    }

    @Test
    public void launcherScreenShowsTheStartupProgress() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertNull(((TwsApp) activity.getApplication()).getStartupError());
        // The startup image is the window background; the screen adds a spinning progress.
        View holder = activity.findViewById(R.id.fragment_holder);
        assertNotNull(holder);
        assertTrue(findProgress(holder) != null);
    }

    /**
     * Depth-first search that returns the first ProgressBar in pre-order, or null when the tree
     * holds none.
     */
    private static ProgressBar findProgress(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgress(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
