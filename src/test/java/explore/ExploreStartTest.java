package explore;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import cylerel.activity.image.StartupActivity;
import stubs.broker.StubBrokerServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreStartTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubBrokerServer server = StubBrokerServer.start(0, StubBrokerServer.defaultData());
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        Activity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(a).getNextStartedActivity();
            if (next != null) {
                System.out.println("EXPLORE next: " + next + " extras=" + next.getExtras());
            }
        }
        System.out.println("EXPLORE ready=" + cylerel.shared.app.BaseTwsPlatform.isReady() + " state=" + ((cylerel.activity.image.BaseStartupActivity) a).getSubscription().getState());
        System.out.println("EXPLORE finishing=" + a.isFinishing());
        server.close();
    }
}
