package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;

/**
 * A new AAPL buy that can't be sent: its slider is dimmed and a slide on it tells the user why (no quantity, no limit
 * price) instead of doing nothing; a market buy with its quantity cleared says its quantity is wrong (the hidden limit
 * price row is not counted).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketRefusalFromStartTest extends TicketFromStart {
    @Test
    public void aSlideOnATicketThatCantBeSentSaysWhy() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        View slider = ticket.findViewById(R.id.SliderTransmit);
        waitFor("the transmit slider shown", slider::isShown);
        // the user slides once the ticket has loaded: no progress dialog over it
        waitFor("the ticket without a progress dialog", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof cylerel.shared.ui.ProgressDialog && d.isShowing()));

        fragment.setOrderSize(0);
        waitFor("the slider dimmed", () -> !slider.isEnabled() && slider.getAlpha() < 1);
        slide(slider);
        refusal("Invalid Quantity");

        // a limit order of 10 shares without its limit price
        fragment.setOrderSize(10);
        slide(slider);
        refusal("Invalid Limit price");
        assertTrue(slider.getAlpha() < 1);
    }

    @Test
    public void aMarketOrderWithItsQuantityClearedSaysSo() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        TextView quantity = ticket.findViewById(R.id.valueField);
        waitFor("the ticket's quantity loaded", () -> quantity.isShown() && quantity.getText().toString().startsWith("100"));
        choose(ticket, R.id.order_type_row, OrderTypeToken.MARKET.getDisplayName());
        waitFor("the limit price row hidden", () -> !ticket.findViewById(R.id.LmtPriceEditorHolder).isShown());

        typeInQuantityWheel(quantity, "");
        waitFor("the quantity cleared", () -> quantity.getText().length() == 0);

        slide(ticket.findViewById(R.id.SliderTransmit));
        refusal("Invalid Quantity");
    }

    /** Waits for the ticket's message naming what is wrong (a shown dialog, whichever was made last), and closes it as the user does. */
    private static void refusal(String text) throws Exception {
        Dialog dialog = waitFor("the message " + text, () -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && FromStart.shownTexts(d).contains(text)).findFirst().orElse(null));
        dialog.dismiss();
    }
}
