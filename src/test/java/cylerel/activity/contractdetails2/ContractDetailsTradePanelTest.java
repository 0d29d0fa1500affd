/*
 * Opens ContractDetailsActivity2 on "265598@NASDAQ" before each test and polls until its trade
 * panel reports ready. The tests then change or read the activity's record and check what the
 * panel and the market data section show. One test writes trading-ineligibility reasons and
 * expects the buy and sell buttons hidden and the reasons listed. The other waits for the contract
 * type to arrive, then checks the stock field set and the volume value in the section header.
 */
package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cylerel.app.R;
import cylerel.shared.persistent.SectionDescriptor;
import fields.FieldIds;

/** The contract details screen's trade buttons and market data section, fed by the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsTradePanelTest extends ContractDetailsScreen {

    private ContractDetailsActivity2 activity;

    @Before
    public void openScreen() throws Exception {
        activity = show(ContractDetailsActivity2.class, "265598@NASDAQ");
        // Each poll first idles the main looper so queued UI work, such as applying server
        // replies, runs before isReady is read.
        await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.tradePanel().isReady();
        });
    }

    @Test
    public void untradableContractShowsItsReasonsInsteadOfTheButtons() {
        activity.record().setValue(FieldIds.TRADING_INELIGIBILITY_REASONS, "No trading permission;Closing only");
        // The panel is refreshed by hand right after the record changes, so the checks below see
        // the new reasons at once.
        activity.tradePanel().update();
        View view = activity.tradePanel().view();
        assertEquals(View.GONE, view.findViewById(R.id.cd_buy_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.cd_sell_button).getVisibility());
        TextView status = view.findViewById(R.id.cd_status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The reasons are stored separated by ';' and shown one per line, so "No trading
        // permission;Closing only" reads as two lines.
        assertEquals("No trading permission\nClosing only", status.getText().toString());
    }

    @Test
    public void marketDataSectionShowsTheStockHeaderField() throws Exception {
        MarketDataSection section = (MarketDataSection) activity.getSection(SectionDescriptor.MARKET_DATA.id());
        assertNotNull(section);
        // the stock's type comes with the record: the section shows its stock fields, volume in the header
        await(() -> {
            ShadowLooper.idleMainLooper();
            return section.hasContractType();
        });
        // The flag fields are compared by equality with the stock set, showing that the section
        // picked its fields from the stock type.
        assertEquals(ContractDetailsMarketField.STK_FLAGS, section.flagFields);
        assertTrue(section.getFlags().contains(FieldIds.VOLUME));
        // The header value can be filled after the type is known, so a second wait runs until its
        // text is non-empty.
        await(() -> {
            ShadowLooper.idleMainLooper();
            return section.topFieldView.valueView.getText().length() > 0;
        });
        // The header shows the record's VOLUME string unchanged.
        assertEquals(activity.record().getString(FieldIds.VOLUME), section.topFieldView.valueView.getText().toString());
        // CFD_INFO is not among the stock flags.
        assertFalse(section.getFlags().contains(FieldIds.CFD_INFO));
    }
}
