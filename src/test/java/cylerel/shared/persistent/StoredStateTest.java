/*
 * Round-trips each structure that is saved as text. Each one is written with encode or serialize,
 * read into a new object with decode or load, and then compared with what was saved. Covered are
 * known-user id sets that merge on a shared id, a message queue that keeps key order, data
 * availability answers identified by their first two values, watchlist pages, chart section
 * settings and a stored token. The token's storage calls its save hook on each change.
 */
package cylerel.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import conid.ConidKey;
import cylerel.shared.activity.quotes.QuotePageType;
import tb.MessageQueue;

/** What the shared storage saves as text comes back the same after a restart. */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    @Test
    public void knownUsersAreReadBack() {
        KnownUsersStorage saved = new KnownUsersStorage();
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("alice", "a1")));
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("bob")));
        // shares "a1" with the first set, so it folds into it
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("a1", "alice2")));

        // A fresh object is filled only from the encoded text, so anything that encode does not
        // write is lost here.
        KnownUsersStorage restored = new KnownUsersStorage();
        restored.decode(saved.encode());

        // Three additions give two sets, because the third shares "a1" with the first and merges
        // into it.
        assertEquals(2, restored.getItems().size());
        // After the merge, the set lists the first set's ids followed by the new one. findMatch
        // finds the set from any single member, here "alice2".
        assertEquals(Arrays.asList("alice", "a1", "alice2"), restored.toUserList(restored.findMatch(new KnownUsersStorage.UserIdSet("alice2"))));
        assertEquals(Arrays.asList("bob"), restored.toUserList(restored.findMatch(new KnownUsersStorage.UserIdSet("bob"))));
    }

    @Test
    public void messagesAreReadBackInOrder() {
        MessageQueue saved = new MessageQueue();
        // An empty value must come back as empty, not be dropped.
        saved.put("US_STOCKS_IN_SHARES", "");
        // A value containing "?", "&" and "=" must come back whole.
        saved.put("url", "https://host/path?a=1&b=2");
        MessageQueue restored = new MessageQueue();
        restored.load(saved.serialize());
        assertEquals(saved, restored);
        // Keys come back in insertion order, not sorted.
        assertEquals(Arrays.asList("US_STOCKS_IN_SHARES", "url"), Arrays.asList(restored.keySet().toArray()));
    }

    @Test
    public void dataAvailabilityAnswerIsReplacedAndReadBack() {
        StringIds saved = new StringIds();
        saved.add(new DataAvailabilityItem("U1", "US", false));
        // A second answer for the same "U1"/"US" pair replaces the first instead of being added,
        // so three adds leave two items. The kept answer is the accepted one.
        saved.add(new DataAvailabilityItem("U1", "US", true));
        saved.add(new DataAvailabilityItem("U1", "EU", false));
        StringIds restored = new StringIds();
        restored.decode(saved.encode());
        assertEquals(2, restored.getItems().size());
        assertTrue(restored.find("U1", "US").isAccepted());
        // A pair that was never added gives null.
        assertNull(restored.find("U2", "US"));
    }

    @Test
    public void watchlistPagesAreReadBack() {
        PersistentWatchlist favorites = new PersistentWatchlist("Favorites, mine", QuotePageType.WATCHLIST,
                Arrays.asList(new ConidKey("416904@CBOE"), new ConidKey("265598")));
        // The scanner page has a null quote list and a "%" in its name, and it must still parse
        // back.
        PersistentWatchlist scanner = new PersistentWatchlist("Top %", QuotePageType.SCANNER, null);

        List pages = PersistentWatchlist.parse(PersistentWatchlist.serialize(Arrays.asList(favorites, scanner)));

        assertEquals(2, pages.size());
        PersistentWatchlist first = (PersistentWatchlist) pages.get(0);
        assertEquals("Favorites, mine", first.getName());
        assertEquals(QuotePageType.WATCHLIST, first.getPageType());
        assertEquals("416904@CBOE", first.quotes().get(0).conidEx());
        assertEquals(QuotePageType.SCANNER, ((PersistentWatchlist) pages.get(1)).getPageType());
        assertEquals("Top %", ((PersistentWatchlist) pages.get(1)).getName());
    }

    @Test
    public void sectionSetupIsReadBack() {
        CdSectionStorage saved = new CdSectionStorage();
        // A LinkedHashMap keeps CHART before NEWS, so the order can be checked after load.
        Map<CdSection, Boolean> params = new LinkedHashMap<>();
        params.put(CdSection.CHART, false);
        params.put(CdSection.NEWS, true);
        saved.setParams(params);
        CdSectionStorage restored = new CdSectionStorage();
        restored.load(saved.serialize());
        assertEquals(params, restored.getParams());
        assertEquals(Arrays.asList(CdSection.CHART, CdSection.NEWS), Arrays.asList(restored.getParams().keySet().toArray()));
    }

    @Test
    public void storedTokenIsReadBackAndSavedOnEachChange() {
        // Counts each call of the save hook.
        int[] saves = {0};
        TokenStorage saved = new TokenStorage("TST: ", () -> saves[0]++);
        saved.save(new StoredTokenData("user1", new TokenByteData(new byte[]{1, 2, 3}, TokenByteData.ENCRYPTION.STORAGE),
                XYZSessionTokenType.TST_TOKEN, 1234L, 5L, "key-1"));
        // The restored storage gets a hook that does nothing, so its decode is not counted in
        // saves.
        TokenStorage restored = new TokenStorage("TST: ", () -> { });
        restored.decode(saved.encode());

        assertTrue(restored.hasToken());
        assertEquals("user1", restored.read().getUserName());
        assertEquals(XYZSessionTokenType.TST_TOKEN, restored.read().getType());
        assertEquals(1234L, restored.read().getExpireTime());
        // The three token bytes come back at full length.
        assertEquals(3, restored.read().getData().getBytes().length);
        saved.clear();
        // Two calls: one from save and one from clear.
        assertEquals(2, saves[0]);
        assertTrue(!saved.hasToken());
    }
}
