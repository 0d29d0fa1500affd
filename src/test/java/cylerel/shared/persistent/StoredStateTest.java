package cylerel.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tb.MessageQueue;

/** What the shared storage saves as text comes back the same after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredStateTest {

    @Test
    public void knownUsersAreReadBack() {
        KnownUsersStorage saved = new KnownUsersStorage();
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("alice", "a1")));
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("bob")));
        // shares "a1" with the first set, so it folds into it
        saved.addUser(new KnownUsersStorage.UserIdSet(Arrays.asList("a1", "alice2")));

        KnownUsersStorage restored = new KnownUsersStorage();
        restored.decode(saved.encode());

        assertEquals(2, restored.getItems().size());
        assertEquals(Arrays.asList("alice", "a1", "alice2"), restored.toUserList(restored.findMatch(new KnownUsersStorage.UserIdSet("alice2"))));
        assertEquals(Arrays.asList("bob"), restored.toUserList(restored.findMatch(new KnownUsersStorage.UserIdSet("bob"))));
    }

    @Test
    public void messagesAreReadBackInOrder() {
        MessageQueue saved = new MessageQueue();
        saved.put("US_STOCKS_IN_SHARES", "");
        saved.put("url", "https://host/path?a=1&b=2");
        MessageQueue restored = new MessageQueue();
        restored.load(saved.serialize());
        assertEquals(saved, restored);
        assertEquals(Arrays.asList("US_STOCKS_IN_SHARES", "url"), Arrays.asList(restored.keySet().toArray()));
    }

    @Test
    public void dataAvailabilityAnswerIsReplacedAndReadBack() {
        StringIds saved = new StringIds();
        saved.add(new DataAvailabilityItem("U1", "US", false));
        saved.add(new DataAvailabilityItem("U1", "US", true));
        saved.add(new DataAvailabilityItem("U1", "EU", false));
        StringIds restored = new StringIds();
        restored.decode(saved.encode());
        assertEquals(2, restored.getItems().size());
        assertTrue(restored.find("U1", "US").isAccepted());
        assertNull(restored.find("U2", "US"));
    }
}
