/*
 * Tests ImpactQuotesUtils.addAllToWatchlist against a first watchlist, "Tech", for the user "demo"
 * that holds only 265598@NASDAQ. setUp initializes the platform, config, strings, storage and
 * client identity, then saves that watchlist and waits for the save's callback. It then registers
 * a receiver on the LocalBroadcastManager. The receiver records each outcome as "changed",
 * "unchanged" or "error" and counts down a latch. apply arms the latch with one count per key, so
 * it waits for one broadcast per key for up to five seconds. To check persistence, the tests call
 * initStorage again as a restart and read the watchlists back through WatchlistManager.
 */
package cylerel.impact.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import conid.ConidKey;
import contract.ContractSelector;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.persistent.UserPersistentStorage;
import strings.ResourceStrings;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;
import watchlists.WatchlistManager;

/** Quick add to / remove from the first watchlist, and the outcome each broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ImpactQuotesUtilsTest {

    private Application app;
    private LocalBroadcastManager broadcasts;
    /**
     * Holds the outcomes in the order their broadcasts arrive; a fresh list is created for each
     * test.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Replaced by each call to apply before the action starts, so the receiver always counts down
     * the latch of the current call.
     */
    private CountDownLatch told;
    private final ImpactQuotesUtils.AddToWatchlistResultBroadcastReceiver receiver =
            new ImpactQuotesUtils.AddToWatchlistResultBroadcastReceiver() {
                @Override
                public void onWatchlistUnchanged(String message) {
                    outcomes.add("unchanged");
                    told.countDown();
                }

                @Override
                public void onWatchlistChanged(String message) {
                    outcomes.add("changed");
                    told.countDown();
                }

                @Override
                public void onErrorMessage(String message) {
                    outcomes.add("error");
                    told.countDown();
                }
            };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        // Cleared so that initialize builds the config again for this test's application.
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        UserPersistentStorage.initStorage("demo", app);
        // A latch of one that the save's callback counts down; the assertion fails setUp if the
        // save does not finish within five seconds.
        CountDownLatch saved = new CountDownLatch(1);
        UserPersistentStorage.getInstance().saveQuotePages(Collections.singletonList(new PersistentWatchlist("Tech",
                QuotePageType.WATCHLIST, Collections.singletonList(new ConidKey("265598@NASDAQ")))), false, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        broadcasts = LocalBroadcastManager.getInstance(app);
        receiver.register(broadcasts);
    }

    @After
    public void tearDown() {
        // broadcasts is still null if setUp failed before assigning it, and then there is nothing
        // to unregister.
        if (broadcasts != null) {
            receiver.unregister(broadcasts);
        }
        // Reset so that the next test's initStorage starts from its own saved watchlist.
        UserPersistentStorage.resetInstance();
    }

    private void apply(ContractSelector.QuickAddToWatchlist action, ConidKey... keys) throws InterruptedException {
        // One count per key: with two keys, two outcome broadcasts are expected.
        told = new CountDownLatch(keys.length);
        ImpactQuotesUtils.INSTANCE.addAllToWatchlist(Arrays.asList(keys), action, broadcasts);
        long end = System.currentTimeMillis() + 5000;
        // Idling the main looper delivers pending broadcasts, and the sleep gives the background
        // save time to run. On timeout the loop just returns, leaving the test's assertions to
        // catch any missing outcome.
        while (told.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void anAddedContractIsSavedAndAnAlreadyListedOneLeavesTheListUnchanged() throws Exception {
        apply(ContractSelector.QuickAddToWatchlist.ADD, new ConidKey("8314@NYSE"), new ConidKey("265598@NASDAQ"));
        // the change is told once saved (in the background), so the two may come in either order
        Collections.sort(outcomes);
        assertEquals(Arrays.asList("changed", "unchanged"), outcomes);

        UserPersistentStorage.initStorage("demo", app);
        // The new key is expected after the one already listed, so it is appended at the end.
        assertEquals(Arrays.asList(new ConidKey("265598@NASDAQ"), new ConidKey("8314@NYSE")),
                WatchlistManager.getInstance().watchlists().get(0).quotes());
    }

    @Test
    public void aRemovedContractIsGoneAfterARestart() throws Exception {
        apply(ContractSelector.QuickAddToWatchlist.REMOVE, new ConidKey("265598@NASDAQ"));
        // A single key gives a single outcome, and removing a listed key counts as a change.
        assertEquals(Collections.singletonList("changed"), outcomes);

        UserPersistentStorage.initStorage("demo", app);
        assertTrue(WatchlistManager.getInstance().watchlists().get(0).quotes().isEmpty());
    }

    @Test
    public void removingAContractTheListDoesNotHoldIsAnError() throws Exception {
        apply(ContractSelector.QuickAddToWatchlist.REMOVE, new ConidKey("8314@NYSE"));
        // Removing a key the list does not hold is broadcast as an error rather than as unchanged.
        assertEquals(Collections.singletonList("error"), outcomes);
    }
}
