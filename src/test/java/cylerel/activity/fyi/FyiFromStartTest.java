package cylerel.activity.fyi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import app.login.FromStart;
import cylerel.activity.main.HeaderNotificationMgr;
import stubs.broker.StubBrokerServer;

/** From the start: demo logs in, taps the header's notifications button and the FYI list shows the server's message. */
@RunWith(RobolectricTestRunner.class)
public class FyiFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void fyiListShowsTheServersMessage() throws Exception {
        Activity main = FromStart.mainScreen();
        HeaderNotificationMgr.handleClick(main, HeaderNotificationMgr.ClickSource.Fyi);
        NotificationActivity screen = FromStart.open(main, NotificationActivity.class);
        // stubs/server/data.txt: fyi DU100001 Welcome to paper trading
        FromStart.waitForText(screen, "Welcome to paper trading");
    }
}
