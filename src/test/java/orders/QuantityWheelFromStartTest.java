package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * The ticket's quantity row (OrderQuantityParamItem) after login: a tap on its value opens the quantity wheel
 * (TextWheelDialog); a size typed there and taken with the keyboard's done key shows in the row, and the order
 * the transmit slider places carries it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuantityWheelFromStartTest extends TicketFromStart {
    @Test
    public void sizePickedInTheQuantityWheelGoesIntoTheOrder() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        fragment.setPrice(ChartTraderLinePriceType.limit, 150.25);

        TextView quantity = ticket.findViewById(R.id.valueField);
        typeInQuantityWheel(quantity, "25");
        waitFor("25 in the ticket's quantity", () -> Double.valueOf(25).equals(fragment.dataHolder().quantity()));
        assertTrue(quantity.getText().toString(), quantity.getText().toString().startsWith("25"));
        // a share quantity shows no currency (that is for a cash quantity)
        assertTrue(quantity.getText().toString(), !quantity.getText().toString().contains("USD"));

        View slider = ticket.findViewById(R.id.SliderTransmit);
        transmit(fragment, slider);
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        OrderRecord2 placed = placedOrder("DU100001", "265598");
        assertEquals(25.0, placed.getSize().doubleValue(), 1e-9);
    }
}
