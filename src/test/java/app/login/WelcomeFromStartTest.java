package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import control.ControlFlags;
import cylerel.activity.contactus.ContactUsActivity;
import cylerel.activity.image.StartupActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.activity.login.LoginActivity;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import stubs.broker.StubBrokerServer;

/**
 * The first start of an app whose welcome screen is allowed (ControlFlags.allowWelcome) with no remembered user:
 * the start screen opens the welcome screen; its Log In opens the login screen, its page menu's Contact us the
 * contact us web app.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFromStartTest {
    private StubBrokerServer server;

    @Before
    public void startServer() throws Exception {
        // a first start: settings never written (no remembered user, the welcome screen never passed)
        PersistentConfig.instance = null;
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        server = FromStart.server();
        ControlFlags.current().apply("allowWelcome");
    }

    @After
    public void stopServer() throws Exception {
        ControlFlags.current().reset();
        FromStart.stop(server);
    }

    /** Start screen -> the welcome screen it opens, built and shown. */
    private WelcomeActivity welcome() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent intent = FromStart.waitFor("the welcome screen", () -> FromStart.nextStarted(startup, WelcomeActivity.class));
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    @Test
    public void logInOnTheWelcomeScreenOpensTheLoginScreen() throws Exception {
        WelcomeActivity welcome = welcome();
        FromStart.tap(welcome, "Log In");
        assertNotNull(FromStart.waitFor("the login screen", () -> FromStart.nextStarted(welcome, LoginActivity.class)));
        assertTrue("the next start goes straight to login", PersistentConfig.instance.isRtaoWelcomeScreen());
    }

    @Test
    public void contactUsFromThePageMenuOpensTheContactUsWebApp() throws Exception {
        WelcomeActivity welcome = welcome();
        View menu = welcome.findViewById(R.id.vertical_ellipsis_icon_id);
        assertTrue("the page menu icon shows", menu.getVisibility() == View.VISIBLE);
        menu.performClick();
        // Robolectric's showDialog only asks onCreateDialog(int); Android asks (int, Bundle)
        assertEquals(82L, (long) Shadows.shadowOf(welcome).getLastShownDialogId());
        Dialog dialog = ReflectionHelpers.callInstanceMethod(welcome, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 82), ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        dialog.show();
        FromStart.tapInDialog(dialog, "Contact us");
        ContactUsActivity contactUs = FromStart.open(welcome, ContactUsActivity.class);
        assertNotNull("the contact us web app runs", FromStart.waitFor("the contact us web app", () -> contactUs.fragment().getSubscription()));
        // its page is the broker server's link for CONTACT_US; before a login the app has no session to ask it on
        FromStart.waitFor("the page's load result: not connected",
                () -> "not connected".contentEquals(contactUs.fragment().loadingText().getText()));
    }
}
