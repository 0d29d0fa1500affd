package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.broker.AppServices;
import app.login.FromStart;
import cylerel.app.R;

/** The contract details position section: a short position closes with a buy; a P&L without a position says so. */
@RunWith(RobolectricTestRunner.class)
public class PositionSectionTest extends ContractDetailsScreen {

    @Test
    public void shortPositionClosesWithABuy() throws Exception {
        // stubs/server/data.txt: DU100001 holds IBM -20 @ 180
        ContractDetailsActivity2 details = show(ContractDetailsActivity2.class, "8314@NYSE");
        PositionSection section = FromStart.waitFor("the position section", () -> (PositionSection) details.getSection("Position"));
        TextView size = section.getContentView().findViewById(R.id.position_detail_size);
        FromStart.waitFor("the short size", () -> "Position: -20".equals(size.getText().toString()));
        // the position offers its exit strategy too: a tap opens the exit strategy tool on the contract, to buy
        FromStart.tap(section.buttonsPanel.exitStrategyButton);
        Intent exit = FromStart.nextStarted(details, cylerel.activity.orders.ExitStrategyActivity.class);
        assertEquals("IBM", contractdetails.ContractDetailsData.fromIntent(exit).getRecord().getSymbol());
        assertEquals('B', exit.getCharExtra(cylerel.activity.orders.ExitStrategyActivity.EXTRA_SIDE, ' '));

        section.buttonsPanel.closeButton.performClick();
        Intent ticket = FromStart.nextStarted(details, AppServices.getRouter().orderEditActivity());
        assertEquals('B', ticket.getCharExtra("cylerel.act.contractdetails.orderSide", ' '));
    }

    @Test
    public void closeButtonTakesTheColourOfThePnl() throws Exception {
        // stubs/server/data.txt: DU100001 holds IBM -20 @ 180, and IBM trades near 171.30: the short is in profit
        ContractDetailsActivity2 details = show(ContractDetailsActivity2.class, "8314@NYSE");
        PositionSection section = FromStart.waitFor("the position section", () -> (PositionSection) details.getSection("Position"));
        TextView pnl = section.getContentView().findViewById(R.id.position_detail_pnl);
        String shown = FromStart.waitFor("the P&L", () -> pnl.isShown() ? pnl.getText().toString() : null);
        int expected = shown.startsWith("Unrealized P&L: -") ? section.buttonsPanel.sellColor : section.buttonsPanel.buyColor;
        assertEquals(shown, expected, section.buttonsPanel.closeButton.getCurrentTextColor());
    }

    @Test
    public void pnlComputationWithoutAPositionToastsAndCloses() throws Exception {
        // nobody holds TSLA: the server answers the computation with an error
        ContractDetailsActivity2 details = show(ContractDetailsActivity2.class, "76792991@NASDAQ");
        assertEquals(null, details.getSection("Position"));
        PnLComputationBottomSheetFragment sheet = PnLComputationBottomSheetFragment.newInstance("134", "76792991@NASDAQ", "DU100001");
        sheet.show(details.getSupportFragmentManager(), "PnLComputation");
        FromStart.waitFor("the failure's toast", () -> "No position in TSLA".equals(ShadowToast.getTextOfLatestToast()));
        FromStart.waitFor("the sheet closed", () -> !sheet.isAdded());
        assertFalse(sheet.isAdded());
    }
}
