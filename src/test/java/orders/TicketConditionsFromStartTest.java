package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.login.FromStart;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.orderconditions.OrderConditionsActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * An order on a condition, from the ticket: the new AAPL buy's conditions row -> Add -> the conditions editor ->
 * + Price -> the contract search (MSFT's stock) -> the price condition's cell, its value refused while empty, then
 * "MSFT at or above" a price over its quote -> Done -> accepted; the ticket's summary shows the condition, the order
 * is sent with it and waits on the server (PreSubmitted) until MSFT's price reaches it, then works (Submitted).
 * After the answer, such an order's ticket offers Cancel order, which cancels it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketConditionsFromStartTest extends TicketFromStart {

    @Test
    public void anOrderWaitsForItsPriceConditionThenWorks() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        View add = ticket.findViewById(R.id.add_conditions_button);
        waitFor("the ticket's conditions row with its Add", add::isShown);
        // the Ask IBot button under the conditions carries its word
        TextView askIbot = ticket.findViewById(R.id.ask_ibot_button);
        waitFor("the Ask IBot button", askIbot::isShown);
        assertTrue(ticket.getString(R.string.ASK_IBOT_TXT).contentEquals(askIbot.getText()));
        ticket.fragment().setOrderSize(5);
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 150);
        add.performClick();

        OrderConditionsActivity editor = FromStart.open(ticket, OrderConditionsActivity.class);
        EditText value = msftPriceCondition(editor);
        // an empty value is refused: the editor stays, the value says what is missing
        value.setText("");
        tapShown(editor, editor.getString(R.string.DONE));
        String missing = editor.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2);
        value = waitFor("the empty value marked", () -> {
            layOut(editor);
            EditText input = FromStart.find(editor.findViewById(R.id.rvList), EditText.class);
            return input != null && input.isShown() && input.getError() != null && missing.contentEquals(input.getError()) ? input : null;
        });
        assertFalse(editor.isFinishing());

        atOrAbove500(ticket, editor, value);

        // the ticket's summary: submit the order when MSFT's last price is at or above 500
        FromStart.waitForText(ticket, "MSFT Last \u2265 500.00");
        assertTrue(FromStart.shownTexts(ticket).contains(editor.getString(R.string.conditions_submit_order)));
        // AAPL's quotes keep coming to the ticket: its bid moves
        String bid = waitFor("AAPL's bid in the ticket", () -> ticket.fragment().getRecordOrSnapshot().bid());
        waitFor("a new AAPL bid in the ticket", () -> !bid.equals(ticket.fragment().getRecordOrSnapshot().bid()));

        View slider = ticket.findViewById(R.id.SliderTransmit);
        assertTrue(slider.isShown());
        transmit(ticket.fragment(), slider);
        OrderRecord2 order = placedOrder("DU100001", "265598");
        waitFor("the order waiting for MSFT to reach 500", () -> "PreSubmitted".equals(status(order)));
        server.setLast(272093, 520);
        // the orders as the server lists them now (its pushes go to the latest orders request, the ticket's own list)
        waitFor("the order working once MSFT is at 520", () -> "Submitted".equals(status(placedOrder("DU100001", "265598"))));

        // reopened from its live orders row, the order's ticket shows its condition
        closeTicket();
        OrderEditActivity live = liveOrderTicket("AAPL");
        FromStart.waitForText(live, "MSFT Last \u2265 500.00");
    }

    /** After the answer, an order sent with a condition offers its cancel, as any working order does, and is cancelled. */
    @Test
    public void anOrderSentWithAConditionIsCancelledFromItsTicket() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        sentWaitingForMsftAt500(ticket, 4);
        // the answered send offers the order's cancel, not the modify slider
        slide(ticket.findViewById(R.id.SliderCancel));
        OrderTicketTest.confirm();
        OrderTicketTest.waitForLiveOrder("the server's order cancelled", "265598", o -> "Cancelled".equals(status(o)));
    }

    /**
     * A working order's only condition, removed in its editor (the ticket's Edit -> Remove -> Continue): the editor
     * stays, the condition is gone and the conditions to add are offered again.
     */
    @Test
    public void aWorkingOrdersOnlyConditionIsRemovedInItsEditor() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        sentWaitingForMsftAt500(ticket, 3);

        closeTicket();
        OrderEditActivity live = liveOrderTicket("AAPL");
        FromStart.waitForText(live, "MSFT Last \u2265 500.00");
        FromStart.tap(live.findViewById(R.id.edit_conditions_button));
        OrderConditionsActivity modify = FromStart.open(live, OrderConditionsActivity.class);
        waitFor("the order's condition", () -> {
            layOut(modify);
            EditText input = FromStart.find(modify.findViewById(R.id.rvList), EditText.class);
            return input != null && input.isShown() ? input : null;
        });
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tapShown(modify, modify.getString(R.string.remove));
        FromStart.tapInDialog(waitFor("the discard question", () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != before && d.isShowing() ? d : null;
        }), modify.getString(R.string.CONTINUE));
        waitFor("the condition gone", () -> {
            layOut(modify);
            return FromStart.find(modify.findViewById(R.id.rvList), EditText.class) == null;
        });
        assertFalse(modify.isFinishing());
        waitFor("the conditions to add offered again", () -> {
            layOut(modify);
            return withText(modify.getWindow().getDecorView(), "+ Price") != null;
        });
    }

    /** The ticket's Add -> a condition "MSFT Last >= 500" -> sent (limit 150): the order waits for MSFT to reach 500. */
    private static void sentWaitingForMsftAt500(OrderEditActivity ticket, int size) throws Exception {
        View add = ticket.findViewById(R.id.add_conditions_button);
        waitFor("the ticket's conditions row with its Add", add::isShown);
        ticket.fragment().setOrderSize(size);
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 150);
        add.performClick();
        OrderConditionsActivity editor = FromStart.open(ticket, OrderConditionsActivity.class);
        atOrAbove500(ticket, editor, msftPriceCondition(editor));
        FromStart.waitForText(ticket, "MSFT Last \u2265 500.00");
        transmit(ticket.fragment(), ticket.findViewById(R.id.SliderTransmit));
        OrderRecord2 order = placedOrder("DU100001", "265598");
        waitFor("the order waiting for MSFT to reach 500", () -> "PreSubmitted".equals(status(order)));
    }

    /** In the conditions editor: + Price -> the contract search (MSFT's stock) -> the price cell, once MSFT's last price fills it. */
    private static EditText msftPriceCondition(OrderConditionsActivity editor) throws Exception {
        tapShown(editor, "+ Price");
        QueryContractActivity search = FromStart.open(editor, QueryContractActivity.class);
        search.editor().setText("MSFT");
        search.editor().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        tapShown(search, search.findViewById(R.id.type_ahead_result_list), "MSFT");
        tapShown(search, search.findViewById(R.id.type_ahead_result_list), "STK");
        waitFor("the search handing MSFT back", search::isFinishing);
        Shadows.shadowOf(editor).receiveResult(search.getIntent(), Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        FromStart.backToUnfinished();

        // the price cell, its value filled with MSFT's last price once its quote came
        return waitFor("the price condition's value", () -> {
            layOut(editor);
            EditText input = FromStart.find(editor.findViewById(R.id.rvList), EditText.class);
            return input != null && input.isShown() && input.getText().length() > 0 ? input : null;
        });
    }

    /** The condition "at or above 500" -> Done -> the disclaimer accepted: the editor hands the conditions to the ticket. */
    private static void atOrAbove500(OrderEditActivity ticket, OrderConditionsActivity editor, EditText value) throws Exception {
        tapShown(editor, "\u2265");
        value.setText("500");
        tapShown(editor, editor.getString(R.string.DONE));
        // a new order's conditions are accepted through the editor's disclaimer
        FromStart.tapInDialog(waitFor("the disclaimer", () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }), editor.getString(R.string.I_UNDERSTAND_AND_ACCEPT_V2));
        waitFor("the editor handing the conditions back", editor::isFinishing);
        Shadows.shadowOf(ticket).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        FromStart.backToUnfinished();
    }

    private static String status(OrderRecord2 order) {
        return String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(order.getSource()));
    }

    /** Taps the shown view whose text holds that text (laid out first: lists build their rows on layout). */
    private static void tapShown(Activity screen, String text) throws Exception {
        tapShown(screen, screen.getWindow().getDecorView(), text);
    }

    /** The same among the views under root. */
    private static void tapShown(Activity screen, View root, String text) throws Exception {
        View shown = waitFor("a shown view showing " + text, () -> {
            layOut(screen);
            View v = withText(root, text);
            return v != null && v.isShown() ? v : null;
        });
        while (!shown.hasOnClickListeners() && shown.getParent() instanceof View) {
            shown = (View) shown.getParent();
        }
        shown.performClick();
    }

    private static View withText(View view, String text) {
        return FromStart.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown());
    }

    private static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 2000);
    }
}
