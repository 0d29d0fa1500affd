package cylerel.activity.ibpush;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.login.FromStart;
import app.login.TwsPlatform;
import cylerel.activity.fyi.NotificationActivity;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.shared.app.BaseClient;
import cylerel.shared.fyi.FyiUnreadCounterMgr;
import cylerel.shared.persistent.PersistentConfig;
import pushmessages.PushMessageStore;
import strings.ResourceStrings;
import stubs.IbPushServer;
import stubs.broker.StubBrokerServer;

/**
 * From the start, with IB Push on (no Google messaging on this device): the app's start connects to the push server;
 * a user without FYIs (server: "nofyi trader") logs in, the push server sends a message, and the drawer's
 * Notifications screen lists it on its push messages page; tapping it shows its text.
 */
@RunWith(RobolectricTestRunner.class)
public class TwsPushFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server("nofyi trader");
        PersistentConfig.instance.setEnableIbPush(true);
        // an earlier test's FYI login was logged out without the app's logout teardown (BaseClient.logoutAndDisconnect,
        // which ends the FYI counter); the user's logout always runs it before another login
        if (BaseClient.getInstance() != null && BaseClient.getInstance().getPushHandler() != null) {
            FyiUnreadCounterMgr.INSTANCE.resetState(BaseClient.getInstance().getPushHandler());
        }
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        PersistentConfig.instance.setEnableIbPush(false);
        TwsApp.getInstance().startOrStopPushService(null); // IB Push off: the connection stops
        FromStart.waitFor("the push connection stopped", () -> !IbPushServer.isConnected());
        PushMessageStore.getInstance().clear();
    }

    @Test
    public void pushedMessageShowsOnTheNotificationScreen() throws Exception {
        ListView list = firstMessageOpened();
        TextView text = FromStart.waitFor("the opened message's text", () -> {
            layOut(list);
            TextView t = list.getChildAt(0) == null ? null : list.getChildAt(0).findViewById(R.id.push_message_text);
            return t != null && t.getVisibility() == View.VISIBLE ? t : null;
        });
        assertEquals("MSFT crossed 300", text.getText().toString());
    }

    @Test
    public void aMessageArrivingWhileOneIsOpenOpensOnItsTap() throws Exception {
        ListView list = firstMessageOpened();

        // a newer message comes in on top while the first one is open; the user taps it
        IbPushServer.push("Order filled", "AAPL 10 at 150");
        FromStart.waitFor("the newer message on top", () -> list.getAdapter().getCount() == 2 ? list : null);
        layOut(list);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        layOut(list);

        TextView newer = list.getChildAt(0).findViewById(R.id.push_message_text);
        TextView older = list.getChildAt(1).findViewById(R.id.push_message_text);
        assertEquals(View.VISIBLE, newer.getVisibility());
        assertEquals("AAPL 10 at 150", newer.getText().toString());
        assertEquals(View.GONE, older.getVisibility());
    }

    /**
     * The first message opened, then the screen made again (as a rotation does): the message is still open, and a tap
     * on it closes it.
     */
    @Test
    public void anOpenMessageClosesOnItsTapAfterTheScreenIsMadeAgain() throws Exception {
        firstMessageOpened();
        NotificationActivity screen = shownNotifications(null);
        screen.recreate();
        NotificationActivity again = FromStart.waitFor("the screen made again", () -> shownNotifications(screen));
        ListView list = FromStart.waitFor("the push message rows again", () -> {
            ListView l = again.findViewById(R.id.tws_push_list_view);
            return l != null && l.isShown() && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        layOut(list);
        TextView text = list.getChildAt(0).findViewById(R.id.push_message_text);
        assertEquals(View.VISIBLE, text.getVisibility());

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        layOut(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.push_message_text).getVisibility());
    }

    /** The resumed Notifications screen other than `not`; null if none. */
    private static NotificationActivity shownNotifications(Activity not) {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof NotificationActivity && a != not) {
                return (NotificationActivity) a;
            }
        }
        return null;
    }

    /** From the start: a pushed "Price alert", the Notifications screen, its first row tapped open. */
    private static ListView firstMessageOpened() throws Exception {
        boolean platformUp = TwsPlatform.isInitialized();
        Activity main = FromStart.mainScreen("trader", "secret42");
        if (platformUp) {
            // the platform starts once a process: an earlier test's app start ran its post-start step with IB Push off;
            // this is that step as the next app start runs it
            TwsPlatform.getInstance().postInit();
        }
        FromStart.waitFor("the push connection", IbPushServer::isConnected);
        IbPushServer.push("Price alert", "MSFT crossed 300");

        FromStart.tapMenu(main, ResourceStrings.getString(R.string.NOTIFICATIONS));
        NotificationActivity screen = FromStart.open(main, NotificationActivity.class);
        FromStart.waitForText(screen, "Price alert");

        ListView list = FromStart.waitFor("the push message rows", () -> {
            ListView l = screen.findViewById(R.id.tws_push_list_view);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        layOut(list);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        return list;
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
    }
}
