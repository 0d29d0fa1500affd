package cylerel.activity.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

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

import app.login.FromStart;
import control.ControlFlags;
import cylerel.activity.image.StartupActivity;
import cylerel.activity.image.WelcomeActivity;
import cylerel.app.R;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;
import push.PushMessages;
import stubs.broker.StubBrokerServer;

/**
 * A promotion campaign push (the push service hands its payload to PushMessages) posts a notification; opening it
 * on a first start of an app whose welcome screen is allowed (ControlFlags.allowWelcome, as WelcomeFromStartTest)
 * goes start screen -> welcome screen, which shows the promotion sheet with the promotion web app of that campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionFromStartTest {
    private StubBrokerServer server;

    @Before
    public void startServer() throws Exception {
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
