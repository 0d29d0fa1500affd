package cylerel.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.login.FromStart;
import app.login.FromStartServerTest;
import filter.SymbolFilter;
import orders.LiveOrdersStorage;
import orders.OrderRecord2;
import orders.OrdersStatusFilter;
import cylerel.activity.trades.TradeDetailsActivity;
import cylerel.activity.trades.TradesFromStartTest;
import cylerel.app.R;

/**
 * From the start: a limit buy the server holds fills at its first tick; Orders and trades -> Trades -> the fill's
 * details -> Exit strategy opens the exit strategy tool for that order, headed by the contract and its last price,
 * which shows a profit taker and a stop loss priced a tick either side of the order's limit; Preview -> Submit sends
 * both as sell orders and the tool closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitStrategyFromStartTest extends FromStartServerTest {
    public ExitStrategyFromStartTest() {
        // the server's own data plus a limit buy above the market: BUY 5 MSFT LMT 999 for DU100001
        super("order DU100001 272093 B 5 LMT 999 DAY");
    }

    @Test
    public void exitStrategyOfAFilledOrderSendsAProfitTakerAndAStopLoss() throws Exception {
        TradeDetailsActivity details = TradesFromStartTest.openTheFillsDetails();
        String exitStrategy = details.getString(R.string.EXIT_STRATEGY);
        // the action waits for the trade's order (its status from the server)
        FromStart.waitFor("the trade's order loaded", () -> details.getSubscription().getOrderRecord() != null
                && details.getSubscription().getOrderRecord().hasOrder());
        // the trade's order panel folds its actions away; a tap on it shows them
        android.view.View orderActions = FromStart.waitFor("the trade's order actions", () -> details.findViewById(R.id.trade_order_action_buttons));
        if (!orderActions.isShown()) {
            details.findViewById(R.id.trade_order_details_panel).performClick();
        }
        FromStart.waitFor("the exit strategy action", () -> FromStart.shownTexts(details).contains(exitStrategy));
        FromStart.tap(details, exitStrategy);
        ExitStrategyActivity tool = FromStart.open(details, ExitStrategyActivity.class);
        // its header names the contract and its last price (MSFT trades near 410.20)
        String header = FromStart.waitForText(tool, "MSFT +[0-9.]+.*");
        assertEquals(410.20, Double.parseDouble(header.split(" +")[1]), 20);

        // the order's limit is 999 and MSFT's tick 0.01: the profit taker a tick above, the stop loss a tick below
        EditText profitTaker = tool.findViewById(R.id.x_exit_profit_taker_price);
        EditText stopLoss = tool.findViewById(R.id.x_exit_stop_loss_price);
        FromStart.waitFor("the exit orders' prices", () -> profitTaker.getText().length() > 0 && stopLoss.getText().length() > 0);
        assertEquals(999.01, Double.parseDouble(profitTaker.getText().toString()), 1e-9);
        assertEquals(998.99, Double.parseDouble(stopLoss.getText().toString()), 1e-9);

        tool.findViewById(R.id.x_exit_preview_button).performClick();
        android.app.Dialog preview = FromStart.waitFor("the preview sheet", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ExitStrategyDialog
                ? org.robolectric.shadows.ShadowDialog.getLatestDialog() : null);
        assertTrue(preview.isShowing());
        // each exit order's legend names it, its price and what it makes or loses against the 5 filled near MSFT's 410.20
        assertEquals(410.20, 999.01 - amount(legend(preview, R.id.profit_taker), "Attach a limit order as Profit taker at 999.01: a profit of ") / 5, 20);
        assertEquals(410.20, 998.99 - amount(legend(preview, R.id.stop_loss), "Attach a stop order as Stop loss at 998.99: a profit of ") / 5, 20);
        preview.findViewById(R.id.submit_button).performClick();

        // the account's orders as the app's live orders storage holds them: two MSFT sells, a limit and a stop
        List<OrderRecord2> exits = exitOrders("DU100001", 'S', 2);
        List<String> types = new ArrayList<>();
        for (OrderRecord2 o : exits) {
            assertEquals(5.0, o.getSize().doubleValue(), 1e-9);
            types.add(o.getOrderType());
        }
        assertTrue(String.valueOf(types), types.contains("LIMIT") && types.contains("STOP"));
        FromStart.waitFor("the tool closed", tool::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(tool).getResultCode());
    }

    /**
     * trader's MSFT position (stubs/server/data.txt: U200001 15): its Exit strategy opens the tool on the position, whose
     * preview shows MSFT, 15 and the GTC the orders carry; Submit places a limit and a stop sell of 15.
     */
    @Test
    public void exitStrategyOfAHeldPositionSendsItsTwoOrders() throws Exception {
        cylerel.activity.contractdetails2.ContractDetailsActivity2 details =
                cylerel.activity.contractdetails2.ContractDetailsFromStartTest.openMsftFromTheWatchlist();
        cylerel.activity.contractdetails2.PositionSection section = FromStart.waitFor("the position section",
                () -> (cylerel.activity.contractdetails2.PositionSection) details.getSection("Position"));
        FromStart.tap(FromStart.waitFor("the position's exit strategy", () -> section.buttonsPanel.exitStrategyButton.isShown()
                && section.buttonsPanel.exitStrategyButton.getWidth() > 0 ? section.buttonsPanel.exitStrategyButton : null));
        ExitStrategyActivity tool = FromStart.open(details, ExitStrategyActivity.class);
        FromStart.waitForText(tool, "MSFT +[0-9.]+.*");
        EditText profitTaker = tool.findViewById(R.id.x_exit_profit_taker_price);
        EditText stopLoss = tool.findViewById(R.id.x_exit_stop_loss_price);
        FromStart.waitFor("the exit orders' prices", () -> profitTaker.getText().length() > 0 && stopLoss.getText().length() > 0);
        profitTaker.setText("450");
        stopLoss.setText("380");

        FromStart.tap(tool.findViewById(R.id.x_exit_preview_button));
        android.app.Dialog preview = FromStart.waitFor("the preview sheet", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ExitStrategyDialog
                ? org.robolectric.shadows.ShadowDialog.getLatestDialog() : null);
        List<String> shown = FromStart.shownTexts(preview);
        assertTrue(String.valueOf(shown), shown.containsAll(java.util.Arrays.asList("MSFT", "15", orders.TimeInForce.GTC.getDescription())));
        assertTrue(String.valueOf(shown), !shown.contains(orders.TimeInForce.DAY.getDescription()));
        FromStart.tap(preview.findViewById(R.id.submit_button));

        List<OrderRecord2> exits = exitOrders("U200001", 'S', 2);
        List<String> orders = new ArrayList<>();
        for (OrderRecord2 o : exits) {
            assertEquals(15.0, o.getSize().doubleValue(), 1e-9);
            orders.add(o.getOrderType() + " " + fields.AccountFields.LIMIT_PRICE.getValue(o.getSource()) + " " + fields.AccountFields.STOP_PRICE.getValue(o.getSource()));
        }
        assertTrue(String.valueOf(orders), orders.stream().anyMatch(o -> o.startsWith("LIMIT 450")) && orders.stream().anyMatch(o -> o.startsWith("STOP") && o.contains("380")));
    }

    private static String legend(android.app.Dialog preview, int panel) {
        android.widget.TextView text = preview.findViewById(panel).findViewById(R.id.description);
        assertTrue(text.isShown());
        return text.getText().toString();
    }

    private static double amount(String legend, String prefix) {
        assertTrue(legend, legend.startsWith(prefix));
        return Double.parseDouble(legend.substring(prefix.length()).replace(",", ""));
    }

    /** Waits for that many MSFT orders of the side in the account's orders, as the app's live orders storage holds them. */
    private static List<OrderRecord2> exitOrders(String account, char side, int count) throws Exception {
        LiveOrdersStorage live = new LiveOrdersStorage(account);
        live.subscribeByFilter(account, null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        return FromStart.waitFor("the " + count + " exit orders", () -> {
            List<OrderRecord2> found = new ArrayList<>();
            List<Object> held;
            try {
                held = new ArrayList<>(live.getRecordMap().values());
            } catch (java.util.ConcurrentModificationException e) {
                return null; // the connection thread is storing an order: look again
            }
            for (Object o : held) {
                if (o instanceof OrderRecord2 && "272093".equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) o).getSource())))
                        && Character.valueOf(side).equals(((OrderRecord2) o).getSide())) {
                    found.add((OrderRecord2) o);
                }
            }
            return found.size() == count ? found : null;
        });
    }
}
