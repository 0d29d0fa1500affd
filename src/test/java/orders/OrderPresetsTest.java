/*
 * Feeds OrderPresets JSON payloads and checks what each key yields. The "invalid" markers switch
 * off fields and defaults, FG flags block the order, and toDefaultLimit turns a refused preset
 * into a DAY limit only when the order rules list LIMIT. A payload with only ERR has no preset but
 * still keeps its defaults.
 */
package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The order rules' presets (OrderPresets): invalid markers flag the ticket's fields, flags block
 * the order, and the fallback to a DAY limit order only applies when LMT is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPresetsTest {

    @Test
    public void invalidMarkersFlagTheirFieldsAndFlagsBlock() {
        // SIZE "invalid" leaves size at Double.MAX_VALUE and DSZ "25" parses to 25.0. "blk" sets
        // blocked to TRUE and "NOCHILD" sets noChild. The five invalid field numbers are compared
        // as a set, so their order does not matter.
        OrderPresets p = new OrderPresets("{\"DV\":{\"invalid\":{}},"
                + "\"D\":{\"TIF\":\"invalid\",\"SIZE\":\"invalid\",\"DSZ\":\"25\"},"
                + "\"FG\":[\"blk\",\"NOCHILD\"]}", null);

        assertSame(OrderTypeToken.EMPTY, p.getPreset().getOrderTypeToken());
        assertTrue(p.isFlagged());
        assertEquals(new HashSet<>(Arrays.asList(16, 8, 14, 15, 2)), new HashSet<>(p.invalidFields));
        assertEquals(TimeInForce.NONE, p.getTimeInForce());
        assertEquals(Double.MAX_VALUE, p.size, 0);
        assertEquals(25.0, p.dsz, 0);
        assertEquals("5", p.getPax());
        assertEquals(Boolean.TRUE, p.getBlocked());
        assertTrue(p.noChild);
    }

    @Test
    public void fallsBackToDayLimitOnlyWhenLimitIsAllowed() {
        String presets = "{\"DV\":{\"invalid\":{}},\"D\":{\"TIF\":\"default\"},\"ERR\":\"no price\"}";

        OrderPresets refused = new OrderPresets(presets, null);
        // With only MARKET allowed, the preset keeps its empty type, its error and TIF NONE.
        OrderPresets.toDefaultLimit(refused, 12.5, new OrderRulesResponse("{\"orderTypes\":[\"MARKET\"]}"));
        assertSame(OrderTypeToken.EMPTY, refused.getPreset().getOrderTypeToken());
        assertEquals("no price", refused.getErr());
        assertEquals(TimeInForce.NONE, refused.getTimeInForce());

        OrderPresets limit = new OrderPresets(presets, null);
        // With LIMIT allowed, the preset becomes a limit at the given 12.5 with DAY, its error is
        // cleared to "" and blocked goes back to null.
        OrderPresets.toDefaultLimit(limit, 12.5, new OrderRulesResponse("{\"orderTypes\":[\"LIMIT\",\"MARKET\"]}"));
        assertSame(OrderTypeToken.LIMIT, limit.getPreset().getOrderTypeToken());
        assertEquals(12.5, limit.getPreset().getPrice(), 0);
        assertEquals("", limit.getErr());
        assertEquals(TimeInForce.DAY, limit.getTimeInForce());
        assertNull(limit.getBlocked());
    }

    @Test
    public void errorOnlyPayloadKeepsItsErrorAndDefaults() {
        // Without D or DV, getPreset is null, yet pax still reads "5".
        OrderPresets p = new OrderPresets("{\"ERR\":\"no price\"}", null);

        assertNull(p.getPreset());
        assertEquals("no price", p.getErr());
        assertEquals("5", p.getPax());
    }
}
