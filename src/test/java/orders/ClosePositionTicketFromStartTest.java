package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails2.ContractDetailsScreen;
import cylerel.activity.contractdetails2.PositionSection;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * Contract details -> the position -> Close, after login: the ticket opens on the closing side with the
 * position's size, and its order logic knows it closes a position (its subscription is made right after
 * the ticket's onCreate, before the ticket lays out its views); once the order fills, the details drop the position.
 */
@RunWith(RobolectricTestRunner.class)
public class ClosePositionTicketFromStartTest extends FromStartServerTest {
    private ActivityController<ContractDetailsActivity2> details;
    private ActivityController<OrderEditActivity> ticket;

    @After
    public void closeScreens() {
        if (ticket != null) {
            ticket.get().finish();
            ticket.pause().stop().destroy();
        }
        if (details != null) {
            details.pause().stop().destroy();
        }
    }

    @Test
    public void closeTicketTakesThePositionsSize() throws Exception {
        FromStart.mainScreen();
        // stubs/server/data.txt: DU100001 holds IBM -20 @ 180
        details = ContractDetailsScreen.open(ContractDetailsActivity2.class, "8314@NYSE");
        PositionSection section = waitFor("the position section", () -> (PositionSection) details.get().getSection("Position"));
        TextView size = section.getContentView().findViewById(R.id.position_detail_size);
        waitFor("the short size shown", () -> size.isShown() && "Position: -20".equals(size.getText().toString()));

        FromStart.tap(section.buttonsPanel.closeButton);
        Intent intent = FromStart.nextStarted(details.get(), AppServices.getRouter().orderEditActivity());
        ticket = Robolectric.buildActivity(OrderEditActivity.class, intent).setup();
        OrderEditFragment fragment = ticket.get().fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);

        assertEquals('B', fragment.side());
        assertTrue("the ticket closes a position", fragment.isClosePosition());
        waitFor("the position's size in the ticket", () -> Double.valueOf(20).equals(fragment.dataHolder().quantity()));

        // sent at a price that fills (IBM trades near 171), the order closes the position: the details show it no more
        fragment.setPrice(ChartTraderLinePriceType.limit, 250);
        TicketFromStart.transmit(fragment, ticket.get().findViewById(R.id.SliderTransmit));
        waitFor("the closed position gone from the details", () -> !size.isShown());
    }
}
