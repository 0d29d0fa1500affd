/*
 * Builds TradeDetails from JSON objects shaped like entries of a trades reply and checks equality,
 * validity, activity, merging of a later report, and what a near-empty entry returns.
 */
package dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A trade from a trades reply: identity by execution id, later reports update it. */
@RunWith(RobolectricTestRunner.class)
public class TradeDetailsTest {

    private static TradeDetails trade(String json) throws Exception {
        return new TradeDetails(new JSONObject(json));
    }

    @Test
    public void sameExecutionIsTheSameTradeAndUpdatesIt() throws Exception {
        TradeDetails first = trade("{\"execId\":\"E1\",\"side\":\"B\",\"size\":\"100\",\"pending\":true}");
        // The later report shares execId E1 but has no side or size, and its commission has a
        // thousands separator. Because both have execId E1 they compare equal despite their other
        // differences.
        TradeDetails later = trade("{\"execId\":\"E1\",\"pending\":false,\"commission\":\"1,250.5\"}");
        assertEquals(first, later);
        assertTrue(first.isValid());
        assertFalse(first.isActive());

        // After update, the later pending false makes the trade active. The size and side from the
        // first report are kept, because the later report left them out.
        first.update(later);
        assertTrue(first.isActive());
        assertEquals("100", first.getSize());
        assertEquals(1250.5, first.getBid(), 0.0001);
        assertEquals(Character.valueOf('B'), first.getSide());
    }

    @Test
    public void placeholderWithoutSideIsNotValid() throws Exception {
        TradeDetails t = trade("{\"execId\":\"E2\"}");
        assertFalse(t.isValid());
        assertNull(t.getOrder());
        assertNull(t.getCommission());
        assertFalse(t.hasRecurringInvestment());
        // A trade made from an account field alone still returns that account, with no execId
        // present.
        assertEquals("acct", trade("{\"account\":\"acct\"}").getTradeAccount());
    }
}
