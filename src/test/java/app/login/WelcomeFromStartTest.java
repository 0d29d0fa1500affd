package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import control.ControlFlags;
import cylerel.activity.contactus.ContactUsActivity;
import cylerel.activity.image.StartupActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.activity.login.LoginActivity;
import cylerel.activity.promotion.PromotionBottomSheetDialogFragment;
import cylerel.activity.promotion.PromotionWebAppFragment;
import cylerel.app.R;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;
import push.PushMessages;
import stubs.broker.StubBrokerServer;

/**
 * The first start of an app whose welcome screen is allowed (ControlFlags.allowWelcome) with no remembered user:
 * the start screen opens the welcome screen; its Log In opens the login screen, its page menu's Contact us the
 * contact us web app. A promotion campaign push (the push service hands its payload to PushMessages) posts a
 * notification; opening it goes start screen -> welcome screen, which shows the promotion sheet with the promotion
 * web app of that campaign.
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
        AppStartupParamsMgr.reset();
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

    @Test
    public void openedPromotionNotificationShowsThePromotionOnTheWelcomeScreen() throws Exception {
        String campaign = Base64.encodeToString("{\"offer\":\"spring\"}".getBytes(), Base64.NO_WRAP);
        PushMessages.handlePushMessage("Spring offer", "Trade for less", new JSONObject()
                .put("push_type", "spring_campaign").put("campaign_params", campaign));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if ("Spring offer".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                posted = n;
            }
        }
        assertNotNull("the promotion notification is posted", posted);
        Intent opened = Shadows.shadowOf(posted.contentIntent).getSavedIntent();

        Activity startup = Robolectric.buildActivity(StartupActivity.class, opened).setup().get();
        assertEquals(AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION, AppStartupParamsMgr.getStartupMode());
        Intent welcomeIntent = FromStart.waitFor("the welcome screen", () -> FromStart.nextStarted(startup, WelcomeActivity.class));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        ShadowLooper.idleMainLooper();

        PromotionBottomSheetDialogFragment sheet = (PromotionBottomSheetDialogFragment)
                welcome.getSupportFragmentManager().findFragmentByTag("promotion");
        assertNotNull("the promotion sheet shows", sheet);
        assertTrue(sheet.getDialog() != null && sheet.getDialog().isShowing());
        Fragment web = sheet.getChildFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue("the sheet holds the promotion web app", web instanceof PromotionWebAppFragment);
        WebAppUrlData data = web.requireArguments().getParcelable("cylerel.activity.webapp.url.data");
        assertEquals("spring_campaign", sheet.requireArguments().getString("push_type"));
        assertEquals(campaign, data.lookup("campaign_params"));
    }
}
