package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contract.ConidExchange;
import app.login.FromStart;
import app.login.FromStartServerTest;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.ExitStrategyActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.activity.orders.PostTradeExperienceActivity;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;

/**
 * From the start, with the server's post-order screen feature on: demo logs in, the order ticket for AAPL transmits
 * a limit buy, the ticket closes and the post-trade screen shows the order's status as the server reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTradeFromStartTest extends FromStartServerTest {
    @Before
    public void postOrderScreenOn() {
        server.switchOn("postOrderScreen");
    }

    @Test
    public void marketableBuyShowsFilled() throws Exception {
        // AAPL trades near 189.50: a limit of 250 fills at once
        PostTradeExperienceActivity post = transmit(250);
        String status = FromStart.waitForText(post, ".*Filled.*");
        assertTrue(status, status.contains("Filled"));
    }

    @Test
    public void limitBelowTheMarketShowsWorking() throws Exception {
        PostTradeExperienceActivity post = transmit(150.25);
        String status = FromStart.waitForText(post, ".*Submitted.*");
        assertTrue(status, status.contains("Submitted"));
        // the working order's details name its own action, its contract and its time in force
        FromStart.waitForText(post, "Buy");
        assertFalse(FromStart.shownTexts(post).toString(), FromStart.shownTexts(post).contains("Sell"));
        FromStart.waitForText(post, "BUY 7 AAPL .*");
        waitFor("the time in force after its label", () -> {
            java.util.List<String> texts = FromStart.shownTexts(post);
            int tif = texts.indexOf(post.getString(R.string.TIF));
            return tif >= 0 && tif + 1 < texts.size() && "Day".equals(texts.get(tif + 1));
        });
    }

    @Test
    public void workingOrderIsCancelledFromThePostTradeScreen() throws Exception {
        PostTradeExperienceActivity post = transmit(150.25);
        FromStart.waitForText(post, ".*Submitted.*");
        // the details show the order's quantity (7) after its Quantity label
        waitFor("Quantity 7 in the details", () -> {
            java.util.List<String> texts = FromStart.shownTexts(post);
            int quantity = texts.indexOf(post.getString(R.string.QUANTITY));
            return quantity >= 0 && quantity + 1 < texts.size() && "7".equals(texts.get(quantity + 1));
        });
        // the screen's Cancel Order action asks whether the user is sure; yes sends the cancel, the server cancels
        FromStart.tap(post, post.getString(R.string.CANCEL_ORDER));
        // the action shows dialog 12, built as Android builds it
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) FromStart.shownDialog(post);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the cancel action (shared.activity.orders.OrderCancelAction) confirms once more before it sends the cancel
        android.app.Dialog second = waitFor("the cancel action's confirmation", () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d != dialog && d.isShowing() ? d : null;
        });
        if (second instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) second).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) second).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        String status = FromStart.waitForText(post, ".*Cancelled.*");
        assertTrue(status, status.contains("Cancelled"));
    }

    @Test
    public void filledOrderOffersNoEditOrCancel() throws Exception {
        PostTradeExperienceActivity post = transmit(250);
        FromStart.waitForText(post, ".*Filled.*");
        // the actions row follows the status: a filled order can be duplicated, not edited or cancelled
        java.util.List<String> shown = FromStart.shownTexts(post);
        assertTrue(shown.toString(), shown.contains(post.getString(R.string.DUPLICATE_ORDER)));
        assertFalse(shown.toString(), shown.contains(post.getString(R.string.EDIT)) || shown.contains(post.getString(R.string.CANCEL_ORDER)));
    }

    @Test
    public void exitStrategyOfAFilledOrderCountsFromTheFill() throws Exception {
        ExitStrategyActivity tool = exitStrategyAfterTheFill(250);
        android.widget.EditText profitTaker = tool.findViewById(R.id.x_exit_profit_taker_price);
        android.widget.EditText stopLoss = tool.findViewById(R.id.x_exit_stop_loss_price);
        waitFor("the exit orders' prices", () -> profitTaker.getText().length() > 0 && stopLoss.getText().length() > 0);
        profitTaker.setText("260");
        stopLoss.setText("150");
        FromStart.tap(tool.findViewById(R.id.x_exit_preview_button));
        android.app.Dialog preview = previewSheet();
        // the 7 filled near AAPL's 189.50, not at the limit 250: each legend counts from that fill
        double fill = 260 - legendAmount(preview, R.id.profit_taker, "profit") / 7;
        assertEquals(189.50, fill, 20);
        assertEquals(fill, 150 + legendAmount(preview, R.id.stop_loss, "loss") / 7, 0.01);
    }

    @Test
    public void exitStrategyOfAFilledMarketOrderSendsBothExitOrders() throws Exception {
        ExitStrategyActivity tool = exitStrategyAfterTheFill(0);
        android.widget.EditText profitTaker = tool.findViewById(R.id.x_exit_profit_taker_price);
        android.widget.EditText stopLoss = tool.findViewById(R.id.x_exit_stop_loss_price);
        // the server's presets for a market buy: a profit taker above AAPL's price (near 189.50), a stop loss below
        waitFor("the exit orders' prices", () -> profitTaker.getText().length() > 0 && stopLoss.getText().length() > 0);
        assertTrue(Double.parseDouble(profitTaker.getText().toString()) > Double.parseDouble(stopLoss.getText().toString()));
        profitTaker.setText("230");
        stopLoss.setText("150");
        FromStart.tap(tool.findViewById(R.id.x_exit_preview_button));
        android.app.Dialog preview = previewSheet();
        double fill = 230 - legendAmount(preview, R.id.profit_taker, "profit") / 7;
        assertEquals(189.50, fill, 20);
        assertEquals(fill, 150 + legendAmount(preview, R.id.stop_loss, "loss") / 7, 0.01);
        FromStart.tap(preview.findViewById(R.id.submit_button));
        // the server holds both exit orders: a limit sell at 230 and a stop sell at 150, each of the 7 filled
        for (String exit : new String[] {"LIMIT 230", "STOP 150"}) {
            OrderTicketTest.waitForLiveOrder("the " + exit + " sell", "265598", o -> Character.valueOf('S').equals(o.getSide())
                    && o.getSize().doubleValue() == 7 && (o.getOrderType() + " " + (o.getOrderType().equals("LIMIT")
                    ? fields.AccountFields.LIMIT_PRICE : fields.AccountFields.STOP_PRICE).getValue(o.getSource())).startsWith(exit));
        }
    }

    /** A ticked exit order whose price is cleared is not offered for preview; its price typed again brings PREVIEW back, and Submit sends. */
    @Test
    public void exitStrategyWithAClearedPriceOffersNoPreview() throws Exception {
        ExitStrategyActivity tool = exitStrategyAfterTheFill(0);
        android.widget.EditText profitTaker = tool.findViewById(R.id.x_exit_profit_taker_price);
        android.widget.EditText stopLoss = tool.findViewById(R.id.x_exit_stop_loss_price);
        View previewButton = tool.findViewById(R.id.x_exit_preview_button);
        waitFor("the exit orders' prices", () -> profitTaker.getText().length() > 0 && stopLoss.getText().length() > 0);
        waitFor("PREVIEW offered", previewButton::isEnabled);
        for (android.widget.EditText price : new android.widget.EditText[] {profitTaker, stopLoss}) {
            price.setText("");
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(((android.widget.CheckBox) tool.findViewById(price == profitTaker ? R.id.x_exit_profit_taker_check : R.id.x_exit_stop_loss_check)).isChecked());
            assertFalse("PREVIEW offered without a price", previewButton.isEnabled());
            price.setText(price == profitTaker ? "230" : "150");
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue("PREVIEW back with the price", previewButton.isEnabled());
        }
        FromStart.tap(previewButton);
        android.app.Dialog preview = previewSheet();
        FromStart.tap(preview.findViewById(R.id.submit_button));
        waitFor("the tool closed with the orders sent", tool::isFinishing);
    }

    /** The order transmitted at the limit (0: at the market), filled: its Exit Strategy tool opened. */
    private static ExitStrategyActivity exitStrategyAfterTheFill(double limit) throws Exception {
        PostTradeExperienceActivity post = transmit(limit);
        FromStart.waitForText(post, ".*Filled.*");
        FromStart.tap(post, post.getString(R.string.EXIT_STRATEGY));
        return FromStart.open(post, ExitStrategyActivity.class);
    }

    /** The exit orders' preview sheet, once shown. */
    private static android.app.Dialog previewSheet() throws Exception {
        return waitFor("the preview sheet", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog()
                instanceof cylerel.activity.orders.ExitStrategyDialog ? org.robolectric.shadows.ShadowDialog.getLatestDialog() : null);
    }

    /** The amount an exit order's shown legend names ("...: a profit of 493.50"). */
    private static double legendAmount(android.app.Dialog preview, int panel, String kind) {
        android.widget.TextView text = preview.findViewById(panel).findViewById(R.id.description);
        assertTrue(text.isShown());
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*: a " + kind + " of ([0-9.,]+)").matcher(text.getText());
        assertTrue(text.getText().toString(), m.matches());
        return Double.parseDouble(m.group(1).replace(",", ""));
    }

    /** Main screen -> AAPL buy ticket (as the app opens it) -> 7 at the limit (0: at market) -> preview and transmit slides -> the post-trade screen. */
    private static PostTradeExperienceActivity transmit(double limit) throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        main.startActivity(intent);
        OrderEditActivity ticket = FromStart.open(main, OrderEditActivity.class);
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);
        fragment.setOrderSize(7);
        if (limit > 0) {
            fragment.setPrice(ChartTraderLinePriceType.limit, limit);
        } else {
            TicketFromStart.choose(ticket, R.id.order_type_row, OrderTypeToken.MARKET.getDisplayName());
        }
        View slider = ticket.findViewById(R.id.SliderTransmit);
        TicketFromStart.transmit(fragment, slider);
        PostTradeExperienceActivity post = FromStart.open(ticket, PostTradeExperienceActivity.class);
        assertTrue("the ticket closes", ticket.isFinishing());
        return post;
    }
}
