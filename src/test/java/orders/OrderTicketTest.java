package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.login.FromStart;
import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails2.ContractDetailsFromStartTest;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;
import filter.SymbolFilter;

/**
 * The order ticket from the main screen after login: opened for a new buy of AAPL the way the app opens it
 * (BaseOrderEditFragment.getStartIntent), its order rules come from the stand-in server, a size and a limit
 * price are set, and the transmit slider places the order, which then shows in the account's live orders.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTicketTest extends TicketFromStart {
    @Test
    public void ticketPlacesALimitBuy() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        OrderEditFragment fragment = ticket.fragment();
        // the ticket's header names the contract the user is about to trade
        FromStart.waitForText(ticket, "AAPL");
        // its Account data row shows this user's account's buying power (DU100001's cash)
        waitForBuyingPower(ticket, "100000");

        fragment.setOrderSize(7);
        fragment.setPrice(ChartTraderLinePriceType.limit, 150.25);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        transmit(fragment, slider);

        // the ticket tells the user the order went out for the account
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        OrderRecord2 placed = placedOrder("DU100001", "265598");
        assertNotNull(placed);
        assertEquals(Character.valueOf('B'), placed.getSide());
        assertEquals(7.0, placed.getSize().doubleValue(), 1e-9);
        assertEquals("LIMIT", placed.getOrderType());
        assertEquals("150.25", String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(placed.getSource())));
    }

    @Test
    public void anOptionOfTheChainIsBoughtAndFills() throws Exception {
        // Trade -> Options -> AAPL's option combo, the legacy chain chosen (as OptionChainFromStartTest does)
        cylerel.activity.navmenu.NavMenuBlankActivity main = FromStart.mainScreen();
        cylerel.shared.persistent.PersistentConfig.instance.setShowLegacyOptionChains(true);
        FromStart.tapMenu(main, strings.ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, strings.ResourceStrings.getString(R.string.NAV_MENU_OPTIONS));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, "AAPL", "AAPL");
        OptionChainFromStartTest.picks(search, "STK").get(2).performClick();
        OptionChainActivity chain = FromStart.open(main, OptionChainActivity.class);
        // the 190 call, once quoted, tapped: its details, whose Buy opens its ticket
        android.widget.ListView calls = waitFor("the 190 call's quote", () -> {
            OptionChainFromStartTest.layOut(chain);
            View page = ((android.widget.ViewFlipper) chain.findViewById(R.id.swipe_list)).getCurrentView();
            android.widget.ListView list = page != null ? page.findViewById(R.id.left_list) : null;
            return list != null && list.getCount() == 11 && String.valueOf(list.getItemAtPosition(5)).contains(" x ") ? list : null;
        });
        calls.performItemClick(calls.getChildAt(5 - calls.getFirstVisiblePosition()), 5, 5);
        ContractDetailsActivity2 details = FromStart.open(chain, ContractDetailsActivity2.class);
        waitFor("the trade panel ready", () -> details.tradePanel().isReady());
        FromStart.tap(details.tradePanel().view().findViewById(R.id.cd_buy_button));
        OrderEditActivity ticket = FromStart.open(details, OrderEditActivity.class);
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);
        // 1 contract at a limit over its ask: the preview's amount is of 100 shares
        fragment.setOrderSize(1);
        fragment.setPrice(ChartTraderLinePriceType.limit, 20);
        View slider = ticket.findViewById(R.id.SliderTransmit);
        slide(slider);
        TextView amount = ticket.findViewById(R.id.preview_amount);
        waitFor("the preview's amount", () -> amount.isShown() && amount.getText().toString().startsWith("Amount: 2000"));
        slide(slider);
        // the order is taken, listed and filled
        String call = chain.getSubscription().pageTracker().currentPage().strikes().get(5).callConidEx();
        waitForLiveOrder("the option order filled", call.substring(0, call.indexOf('@')),
                o -> "Filled".equals(String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(o.getSource()))));
    }

    /** The trade beep on (as the app starts): a buy at a limit over the ask fills at once and sounds the trade alert. */
    @Test
    public void aFilledOrderSoundsTheTradeAlert() throws Exception {
        OrderEditActivity ticket = aaplBuyTicket();
        ticket.fragment().setOrderSize(3);
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 250);
        transmit(ticket.fragment(), ticket.findViewById(R.id.SliderTransmit));
        waitForLiveOrder("the buy filled", "265598", o -> "Filled".equals(String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(o.getSource()))));
        // the alert vibrates for 500 ms
        android.os.Vibrator vibrator = ticket.getSystemService(android.os.Vibrator.class);
        waitFor("the trade alert's vibration", () -> org.robolectric.Shadows.shadowOf(vibrator).getMilliseconds() == 500);
    }

    @org.junit.After
    public void legacyChainsOff() {
        cylerel.shared.persistent.PersistentConfig.instance.setShowLegacyOptionChains(false);
    }

    @Test
    public void accountDataShowsTheAccountsBuyingPower() throws Exception {
        // hedger's AAPL ticket with Account data on (its menu's default): the buying power of U400001's cash
        waitForBuyingPower(buyTicket(FromStart.mainScreen("hedger", "hedge55"), "265598@SMART", "AAPL"), "80000");
    }

    /** hedger's new IBM buy leaves the front and comes back (paused, stopped, restarted, resumed): its default quantity stays, and the order carries it. */
    @Test
    public void theDefaultQuantityStaysWhenTheTicketComesBackToTheFront() throws Exception {
        OrderEditActivity ticket = buyTicket(FromStart.mainScreen("hedger", "hedge55"), "8314@SMART", "IBM");
        TextView quantity = ticket.findViewById(R.id.valueField);
        waitFor("100 in the ticket's quantity", () -> quantity.isShown() && "100".contentEquals(quantity.getText()));
        stop(ticket);
        uncover(ticket);
        assertEquals("100", quantity.getText().toString());
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 171.3);
        transmit(ticket.fragment(), ticket.findViewById(R.id.SliderTransmit));
        assertEquals(100.0, placedOrder("U400001", "8314").getSize().doubleValue(), 1e-9);
    }

    @Test
    public void noProgressStaysOverTheLoadedTicket() throws Exception {
        OrderEditActivity ticket = buyTicket(FromStart.mainScreen("hedger", "hedge55"), "265598@SMART", "AAPL");
        waitForBuyingPower(ticket, "80000");
        // once loaded, the ticket is not covered by a progress dialog that stays (its answers have all come)
        long[] end = {System.currentTimeMillis() + 3000};
        waitFor("the loaded ticket without a progress dialog for 3 s", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof cylerel.shared.ui.ProgressDialog && d.isShowing()) {
                    end[0] = System.currentTimeMillis() + 3000;
                }
            }
            return System.currentTimeMillis() > end[0];
        });
    }

    /** The ticket's Account data row shows its word and the account's buying power, each with a size. */
    private static void waitForBuyingPower(OrderEditActivity ticket, String value) throws Exception {
        TextView label = ticket.findViewById(R.id.buyingPowerLabel), amount = ticket.findViewById(R.id.buyingPowerValue);
        waitFor("Buying power " + value + " on the ticket", () -> label.isShown() && label.getWidth() > 0 && amount.getWidth() > 0
                && ticket.getString(R.string.BUYING_POWER).contentEquals(label.getText()) && value.contentEquals(amount.getText()));
    }

    @Test
    public void presetsOfTheRulesApplyToTheTicket() throws Exception {
        server.switchOn("tradingPresets");
        OrderEditActivity ticket = aaplBuyTicket();
        // the ticket's menu offers the trading presets that applied (stubs/server: 35=c presets, in no preset group),
        // named for the contract once its symbol came, not the bare settings
        String title = String.format(ticket.getString(R.string.X_TRADING_PRESETS), "AAPL");
        waitFor(title + " in the ticket's menu", () -> {
            for (cylerel.shared.activity.configmenu.PageConfigContext item : ticket.fragment().configItemsList()) {
                if (title.equals(item.getTitle())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void ticketModifiesALiveOrder() throws Exception {
        OrderEditActivity ticket = ticketForTheLiveOrder();
        OrderEditFragment fragment = ticket.fragment();
        // stubs/server/data.txt: the working order DU100001 MSFT B 10 LMT 300 GTC
        waitFor("the live order's limit in the ticket", () -> Double.valueOf(300).equals(fragment.dataHolder().limitPrice()));
        fragment.setOrderSize(12);
        fragment.setPrice(ChartTraderLinePriceType.limit, 295.5);
        View slider = ticket.findViewById(R.id.SliderTransmitModify);
        waitFor("the modify slider shown", slider::isShown);
        transmit(fragment, slider);
        waitForLiveOrder("the server's order modified", "272093", o -> "295.5".equals(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(o.getSource())))
                && o.getSize().doubleValue() == 12.0);
    }

    /** With the live order's ticket in front when the connection comes back, a modify sent from it ends its progress and the ticket shows the new limit. */
    @Test
    public void aModifyAfterTheConnectionIsBackShowsTheNewLimit() throws Exception {
        OrderEditActivity ticket = ticketForTheLiveOrder();
        OrderEditFragment fragment = ticket.fragment();
        EditText field = ticket.findViewById(R.id.algoFieldView);
        waitFor("300.00 in the limit price input", () -> field.isShown() && field.getWidth() > 0 && "300.00".contentEquals(field.getText()));
        server = ContractDetailsFromStartTest.serverBackWithMsftAt(server, 520);
        fragment.setPrice(ChartTraderLinePriceType.limit, 480.5);
        transmit(fragment, ticket.findViewById(R.id.SliderTransmitModify));
        waitForLiveOrder("the server's order at 480.5", "272093", o -> "480.5".equals(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(o.getSource()))));
        waitFor("the ticket's limit price at 480.50, no progress over it", () -> {
            java.util.List<String> shown = FromStart.shownTexts(ticket);
            int at = shown.indexOf(ticket.getString(R.string.LIMIT_PRICE));
            return at >= 0 && at + 1 < shown.size() && "480.50".equals(shown.get(at + 1))
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof cylerel.shared.ui.ProgressDialog && d.isShowing());
        });
    }

    /** A limit price typed key by key, as on a phone's keyboard, stays as typed while the quotes tick, and Done takes it. */
    @Test
    public void limitPriceTypedKeyByKeyIsKeptWhileQuotesTick() throws Exception {
        OrderEditActivity ticket = ticketForTheLiveOrder();
        OrderEditFragment fragment = ticket.fragment();
        EditText field = ticket.findViewById(R.id.algoFieldView);
        waitFor("300.00 in the limit price input", () -> field.isShown() && field.getWidth() > 0 && "300.00".contentEquals(field.getText()));
        // a tap on the input focuses it; its text is selected and typed over, a key every 350 ms (the quotes tick every 500 ms)
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, field.getWidth() / 2f, field.getHeight() / 2f, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, field.getWidth() / 2f, field.getHeight() / 2f, 0));
        field.selectAll();
        String typed = "";
        for (char key : "305.50".toCharArray()) {
            // as a keyboard commits a key: over the selection, the cursor after it
            int at = field.getSelectionStart();
            field.getText().replace(at, field.getSelectionEnd(), String.valueOf(key));
            field.setSelection(at + 1);
            typed += key;
            for (long end = System.currentTimeMillis() + 350; System.currentTimeMillis() < end; Thread.sleep(20)) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertEquals(typed, field.getText().toString());
        }
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("305.5 as the ticket's limit", () -> Double.valueOf(305.5).equals(fragment.dataHolder().limitPrice()));
        transmit(fragment, ticket.findViewById(R.id.SliderTransmitModify));
        waitForLiveOrder("the server's order at 305.5", "272093", o -> "305.5".equals(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(o.getSource()))));
    }

    @Test
    public void ticketCancelsALiveOrder() throws Exception {
        OrderEditActivity ticket = ticketForTheLiveOrder();
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the live order's limit in the ticket", () -> Double.valueOf(300).equals(fragment.dataHolder().limitPrice()));
        // an unchanged working order offers its cancel slider
        View slider = ticket.findViewById(R.id.SliderCancel);
        waitFor("the cancel slider shown", slider::isShown);
        // it reads what a slide does, over the side's track
        assertNotNull(FromStart.find(slider, v -> v instanceof android.widget.TextView && v.isShown()
                && ticket.getString(R.string.CANCEL_ORDER).contentEquals(((android.widget.TextView) v).getText())));
        assertNotNull(slider.getBackground());
        slide(slider);
        // the ticket asks whether the user is sure
        confirm();
        waitForLiveOrder("the server's order cancelled", "272093", o -> "Cancelled".equals(String.valueOf((Object) fields.AccountFields.ORDER_STATUS.getValue(o.getSource()))));
    }

    /** Waits for a question dialog and answers it with its positive button. */
    static void confirm() throws Exception {
        AlertDialog dialog = waitFor("a question to confirm", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens Orders & Trades from the main screen and taps the working MSFT order's row, as the user opens it for editing. */
    private static OrderEditActivity ticketForTheLiveOrder() throws Exception {
        return liveOrderTicket("MSFT");
    }

    /**
     * Waits until the account's live order for that conid, as the app's live orders storage holds it, meets the check
     * (the storage is asked again every two seconds, as a reopened orders list would).
     */
    public static OrderRecord2 waitForLiveOrder(String what, String conid, java.util.function.Predicate<OrderRecord2> check) throws Exception {
        LiveOrdersStorage[] live = new LiveOrdersStorage[1];
        long[] asked = new long[1];
        return waitFor(what, () -> {
            if (live[0] == null || System.currentTimeMillis() - asked[0] > 2000) {
                live[0] = new LiveOrdersStorage("DU100001");
                live[0].subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live[0]);
                asked[0] = System.currentTimeMillis();
            }
            java.util.Map records = live[0].getRecordMap();
            synchronized (records) { // the storage fills it from the connection's thread under this lock
                for (Object row : records.values()) {
                    if (row instanceof OrderRecord2 && conid.equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))
                            && check.test((OrderRecord2) row)) {
                        return (OrderRecord2) row;
                    }
                }
            }
            return null;
        });
    }
}

