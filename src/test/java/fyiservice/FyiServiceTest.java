/*
 * Checks FyiService's two static helpers on lists of FyiConfiguration, which match entries by type
 * code, and the string form of a FyiConfigValue range.
 */
package fyiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import feature.fyi.lib.model.FyiType;
import fyidata.FyiConfigValue;
import fyidata.FyiConfiguration;

/** FYI configuration lists are matched by type code; sync adds the missing types switched off. */
public class FyiServiceTest {

    @Test
    public void syncAddsMissingTypesSwitchedOff() {
        FyiConfiguration trading = new FyiConfiguration(FyiType.TRADING, true);
        trading.setOn(true);
        FyiConfiguration account = new FyiConfiguration(FyiType.ACCOUNT, true);
        account.setName("Account");
        List<FyiConfiguration> all = new ArrayList<>();
        all.add(trading);
        all.add(account);
        List<FyiConfiguration> active = new ArrayList<>();
        active.add(trading);

        // sync adds to active each configuration from all whose type code active lacks, here
        // ACCOUNT, and it arrives switched off with its name. The existing TRADING entry stays as
        // the same object.
        FyiService.sync(active, all);

        assertEquals(2, active.size());
        FyiConfiguration added = FyiService.findConfiguration(active, FyiType.ACCOUNT.getCode());
        assertEquals("Account", added.getName());
        assertFalse(added.isOn());
        assertSame(trading, FyiService.findConfiguration(active, FyiType.TRADING.getCode()));
        // MARKET is in neither list, so findConfiguration returns null for a code it doesn't find.
        assertNull(FyiService.findConfiguration(active, FyiType.MARKET.getCode()));
    }

    @Test
    public void chosenRangeIsEncodedMinBarMax() {
        // The minimum and maximum are joined with '|' in that order, and 1f is written as "1" with
        // no decimal part.
        assertEquals("1|2.5", new FyiConfigValue(1f, 2.5f).getValue());
    }
}
