/*
 * Checks that the portfolio page editor, opened over a user's stored page list that hides only
 * "orders", saves every page with its visibility, sends one local broadcast and finishes. The test
 * first initialises the shared platform, config, string, storage and client identity singletons,
 * then opens the "demo" user's storage and seeds its pages. A receiver registered before the
 * editor opens counts the broadcasts. tearDown drops the user storage again.
 */
package cylerel.activity.portfolio.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import strings.ResourceStrings;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** The portfolio tab editor keeps every page in storage and tells the portfolio screen when they changed. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioPagesEditActivityTest {

    @Test
    public void savingKeepsEveryPageWithItsVisibilityAndAnnouncesTheChange() {
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        // Clears the shared config instance so that one left by an earlier test in the same run is
        // not reused by initialize.
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        UserPersistentStorage.initStorage("demo", app);
        AppSettings settings = UserPersistentStorage.getInstance();
        // the user had hidden the orders tab
        settings.setPortfolioPages(Stream.of(new Pair<>("orders", false)));
        // Only intents matching EDITOR_CLOSED reach this list, so its size counts the editor's
        // close announcements.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(PortfolioPagesEditActivity.EDITOR_CLOSED));

        PortfolioPagesEditActivity editor = Robolectric.buildActivity(PortfolioPagesEditActivity.class).setup().get();
        // Calls the save handler directly, passing null as its argument, instead of tapping the
        // control.
        editor.onSaveAndExit(null);
        // LocalBroadcastManager's sendBroadcast delivers on the main looper, so the queue is
        // drained before the broadcasts are counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        List<String> stored = settings.getPortfolioPages().map(p -> p.first + ":" + p.second).collect(Collectors.toList());
        // The seeded list held only "orders":false; after saving, all four pages are stored in
        // this order, with "orders" still hidden and the three unseeded pages visible.
        assertEquals("[positions:true, orders:false, options:true, balances:true]", stored.toString());
        assertEquals(1, broadcasts.size());
        assertTrue(editor.isFinishing());
    }

    @After
    public void tearDown() {
        // other tests log in without a user's storage
        UserPersistentStorage.resetInstance();
    }
}
