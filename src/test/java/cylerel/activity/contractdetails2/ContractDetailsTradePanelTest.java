package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.broker.AppServices;
import app.login.ServerSession;
import cylerel.app.R;
import cylerel.shared.persistent.SectionDescriptor;
import fields.FieldIds;
import stubs.broker.StubBrokerServer;

/** The contract details screen's trade buttons and market data section, fed by the stand-in broker server. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsTradePanelTest {

    private StubBrokerServer server;
    private ActivityController<ContractDetailsActivity2> controller;
    private ContractDetailsActivity2 activity;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.loginWithUserStorage("demo", "demo123");
        controller = ContractDetailsScreen.open(ContractDetailsActivity2.class, "265598@NASDAQ");
        activity = controller.get();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.tradePanel().isReady();
        });
    }

    @After
    public void tearDown() throws Exception {
        controller.pause();
        ServerSession.stopWithUserStorage(server);
    }

    @Test
    public void buyOpensTheOrderTicketOnTheBuySide() {
        View buy = activity.tradePanel().view().findViewById(R.id.cd_buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AppServices.getRouter().orderEditActivity().getName(), started.getComponent().getClassName());
        assertEquals('B', started.getCharExtra("cylerel.act.contractdetails.orderSide", ' '));
    }

    @Test
    public void untradableContractShowsItsReasonsInsteadOfTheButtons() {
        activity.record().setValue(FieldIds.TRADING_INELIGIBILITY_REASONS, "No trading permission;Closing only");
        activity.tradePanel().update();
        View view = activity.tradePanel().view();
        assertEquals(View.GONE, view.findViewById(R.id.cd_buy_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.cd_sell_button).getVisibility());
        TextView status = view.findViewById(R.id.cd_status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("No trading permission\nClosing only", status.getText().toString());
    }

    @Test
    public void marketDataSectionShowsTheStockHeaderField() throws Exception {
        MarketDataSection section = (MarketDataSection) activity.getSection(SectionDescriptor.MARKET_DATA.id());
        assertNotNull(section);
        // the stock's type came with the record: the section shows its stock fields, volume in the header
        assertTrue(section.hasContractType());
        assertEquals(ContractDetailsMarketField.STK_FLAGS, section.flagFields);
        assertTrue(section.getFlags().contains(FieldIds.VOLUME));
        await(() -> {
            ShadowLooper.idleMainLooper();
            return section.topFieldView.valueView.getText().length() > 0;
        });
        assertEquals(activity.record().getString(FieldIds.VOLUME), section.topFieldView.valueView.getText().toString());
        assertFalse(section.getFlags().contains(FieldIds.CFD_INFO));
    }
}
