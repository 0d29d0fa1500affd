package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.account.AccountDialog;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * The ticket's account row for a user with two accounts (demo: DU100001, DU100002): a tap on it opens the
 * account dialog (OrderParamItemAccount's OrderAccountSpinner) listing the accounts the order rules allow; the
 * account picked there is the ticket's, and the order placed goes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketAccountFromStartTest extends TicketFromStart {
    @Test
    public void orderGoesToTheAccountChosenInTheTicket() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        TextView account = ticket.findViewById(R.id.account_selector_value);
        waitFor("the default account shown", () -> "DU100001".contentEquals(account.getText()));

        // the user taps the account once it takes taps (enabled with the ticket's rules) and picks the second one
        waitFor("the account field enabled", account::isEnabled);
        FromStart.tap(account);
        AccountDialog dialog = waitFor("the account dialog", () -> ShadowDialog.getLatestDialog() instanceof AccountDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AccountDialog) ShadowDialog.getLatestDialog() : null);
        waitFor("both accounts listed", () -> FromStart.shownTexts(dialog).containsAll(java.util.Arrays.asList("DU100001", "DU100002")));
        FromStart.tapInDialog(dialog, "DU100002");
        waitFor("the dialog closed", () -> !dialog.isShowing());
        waitFor("the chosen account shown", () -> "DU100002".contentEquals(account.getText()));
        assertEquals("DU100002", fragment.dataHolder().getAccountModel().getId());

        fragment.setOrderSize(3);
        fragment.setPrice(ChartTraderLinePriceType.limit, 149.5);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        transmit(fragment, slider);

        waitFor("the submitted notice for the chosen account", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100002"));
        OrderRecord2 placed = placedOrder("DU100002", "265598");
        assertNotNull(placed);
        assertEquals(3.0, placed.getSize().doubleValue(), 1e-9);
        assertTrue(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(placed.getSource())).startsWith("149.5"));
    }
}
