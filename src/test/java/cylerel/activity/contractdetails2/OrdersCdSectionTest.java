/*
 * Opens ContractDetailsActivity2 on "272093@NASDAQ" and waits until its orders section holds
 * orders and its adapter has rows. It then checks the counter text and taps the first row. Last,
 * it looks up ContractDetailsOrderBottomSheet by its tag and expects it to be added.
 */
package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet;
import cylerel.shared.persistent.CdSection;

/** The contract details orders section lists the contract's working orders and opens an order's sheet. */
@RunWith(RobolectricTestRunner.class)
public class OrdersCdSectionTest extends ContractDetailsScreen {

    @Test
    public void workingOrderIsListedAndOpensItsSheet() throws Exception {
        // the stand-in server holds a working order: DU100001 BUY 10 MSFT LMT 300 GTC
        ContractDetailsActivity2 activity = show(ContractDetailsActivity2.class, "272093@NASDAQ");
        OrdersCdSectionWrapper section = (OrdersCdSectionWrapper) activity.getSection(CdSection.ORDERS.getKey());
        assertNotNull(section);

        await(() -> {
            ShadowLooper.idleMainLooper();
            return section.hasOrders() && section.adapter.getCount() > 0;
        });
        // One more idle runs any UI work queued during the last poll before the counter is read.
        ShadowLooper.idleMainLooper();
        // "1 / 1" matches the single working order.
        assertEquals("1 / 1", section.counter.getText().toString());

        // A null view, position 0 and id 0 fire the list's item-click listener as a tap on the
        // first row. The idle after it lets the sheet's fragment transaction run before the tag
        // lookup.
        section.ordersList.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(ContractDetailsOrderBottomSheet.TAG);
        assertNotNull(sheet);
        assertTrue(sheet.isAdded());
    }
}
