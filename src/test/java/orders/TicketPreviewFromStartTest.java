package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * The ticket's order preview after login: the first slide of the transmit slider opens the preview section
 * (OrderPreviewHeader), which asks the stand-in server for the order's preview (35=pv); its panel shows the
 * order's amount and commission and the account's margin now and after the trade.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPreviewFromStartTest extends TicketFromStart {
    @Test
    public void previewShowsCommissionAndMargin() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();

        fragment.setOrderSize(10);
        fragment.setPrice(ChartTraderLinePriceType.limit, 150);
        slide(ticket.findViewById(R.id.SliderTransmit));
        waitFor("the preview section open", () -> fragment.dataHolder().previewHeader().isExpanded());

        // 10 shares at 150 pay the minimum commission, 1; the account's initial margin (DU100001 holds AAPL 100 and
        // IBM -20, stocks 50%) grows by half of 10 AAPL at its last price
        TextView commission = ticket.findViewById(R.id.preview_commission);
        waitFor("the commission shown", () -> commission.getVisibility() == View.VISIBLE && commission.getText().toString().startsWith("Commission: 1"));
        assertEquals(View.VISIBLE, fragment.dataHolder().previewHeader().getContentView().getVisibility());
        String amount = ((TextView) ticket.findViewById(R.id.preview_amount)).getText().toString();
        assertTrue(amount, amount.startsWith("Amount: 1500"));
        String margin = ((TextView) ticket.findViewById(R.id.preview_initial_margin)).getText().toString();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Initial: ([0-9.]+) → ([0-9.]+) \\(([0-9.]+)\\)").matcher(margin);
        assertTrue(margin, m.matches());
        double now = Double.parseDouble(m.group(1)), after = Double.parseDouble(m.group(2)), change = Double.parseDouble(m.group(3));
        assertEquals(now + change, after, 0.011);
        assertTrue(margin, change > 900 && change < 1000);
        assertTrue(fragment.dataHolder().isPreviewShown());
    }
}
