package orders;

import static app.login.FromStart.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.contract.ConidExchange;
import app.login.FromStart;
import app.login.FromStartServerTest;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import filter.SymbolFilter;

/**
 * The order ticket tests' way in: the stand-in server, login, and the ticket of a new AAPL buy opened the way the
 * app opens it (BaseOrderEditFragment.getStartIntent); after each test the ticket and its dialogs are closed (its
 * subscription goes with it) and the server stopped.
 */
public abstract class TicketFromStart extends FromStartServerTest {
    private final List<ActivityController<OrderEditActivity>> built = new ArrayList<>();

    @After
    public void closeTicket() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        for (ActivityController<OrderEditActivity> ticket : new ArrayList<>(built)) {
            close(ticket.get());
        }
    }

    /** The user leaves the ticket: it finishes and goes, with its subscription. */
    protected void close(OrderEditActivity ticket) {
        for (ActivityController<OrderEditActivity> c : new ArrayList<>(built)) {
            if (c.get() == ticket) {
                ticket.finish();
                c.pause().stop().destroy();
                built.remove(c);
            }
        }
    }

    /** A screen opened over the ticket: Android pauses and stops it, then saves its state. */
    protected void cover(OrderEditActivity ticket) {
        stop(ticket).saveInstanceState(new android.os.Bundle());
    }

    /** The ticket leaves the front (the user switched apps): Android pauses and stops it, its state not saved. */
    protected ActivityController<OrderEditActivity> stop(OrderEditActivity ticket) {
        return controller(ticket).pause().stop();
    }

    /** The screen over the ticket closed: the ticket comes back to the front. */
    protected void uncover(OrderEditActivity ticket) {
        controller(ticket).restart().resume();
    }

    private ActivityController<OrderEditActivity> controller(OrderEditActivity ticket) {
        return built.stream().filter(c -> c.get() == ticket).findFirst().orElseThrow();
    }

    /** Logs in and opens the ticket of a new AAPL buy, once its order rules have come from the server. */
    protected OrderEditActivity aaplBuyTicket() throws Exception {
        return buyTicket(FromStart.mainScreen(), "265598@SMART", "AAPL");
    }

    /** The ticket of a new buy of that stock, opened from the screen, once its order rules have come from the server. */
    protected OrderEditActivity buyTicket(Activity from, String conidEx, String symbol) throws Exception {
        ConidKey contract = new ConidKey.Builder(new ConidExchange(conidEx)).symbol(symbol).secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(from, null, null,
                new ContractDetailsData(contract), 'B', null, null, null);
        built.add(Robolectric.buildActivity(OrderEditActivity.class, intent).setup());
        OrderEditActivity ticket = built.get(built.size() - 1).get();
        waitFor("the ticket's order rules", () -> ticket.fragment().getSubscription() != null && ticket.fragment().getSubscription().orderRules() != null);
        return ticket;
    }

    /** Orders and trades -> the live orders row that names the symbol, tapped as the user opens it: its ticket, once its rules came. */
    protected static OrderEditActivity liveOrderTicket(String symbol) throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(0);
        ListView list = screen.findViewById(R.id.live_orders_list);
        int row = waitFor("the " + symbol + " row in the live orders list", () -> {
            for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
                if (FromStart.find(list.getAdapter().getView(i, null, list), v -> v instanceof TextView
                        && ((TextView) v).getText().toString().contains(symbol)) != null) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        OrderEditActivity ticket = FromStart.open(screen, OrderEditActivity.class);
        waitFor("the ticket's order rules", () -> ticket.fragment().getSubscription() != null && ticket.fragment().getSubscription().orderRules() != null);
        return ticket;
    }

    /** Waits for the account's order of that conid in the app's live orders storage. */
    protected static OrderRecord2 placedOrder(String account, String conid) throws Exception {
        LiveOrdersStorage live = new LiveOrdersStorage(account);
        live.subscribeByFilter(account, null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        return waitFor("the order in " + account + "'s live orders", () -> {
            for (Object row : new ArrayList<>(live.getRecordMap().values())) {
                if (row instanceof OrderRecord2 && conid.equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))) {
                    return (OrderRecord2) row;
                }
            }
            return null;
        });
    }

    /** The user's two slides that send the order: the first shows its preview, the second transmits it. */
    protected static void transmit(OrderEditFragment fragment, View slider) throws Exception {
        slide(slider);
        waitFor("the preview shown", () -> fragment.dataHolder().isPreviewShown());
        slide(slider);
    }

    /** Drags the slider's thumb from its start to its end, as a user submits (once the slider shows). */
    protected static void slide(View slider) throws Exception {
        waitFor("the slider shown", slider::isShown);
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }

    /** Taps the ticket's quantity, types the text into the wheel it opens and takes it with the done key; waits for the wheel to close. */
    protected static void typeInQuantityWheel(TextView quantity, String text) throws Exception {
        FromStart.tap(quantity);
        Dialog wheel = waitFor("the quantity wheel", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof dalvarel.TextWheelDialog && d.isShowing() ? d : null;
        });
        android.widget.EditText typed = FromStart.find(wheel.getWindow().getDecorView(), android.widget.EditText.class);
        waitFor("the wheel's input shown", typed::isShown);
        typed.setText(text);
        typed.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitFor("the wheel closed", () -> !wheel.isShowing());
    }

    /** Taps the row's choice and picks the item showing that text in the list it opens. */
    protected static void choose(OrderEditActivity ticket, int rowId, String item) throws Exception {
        FromStart.tap(ticket.findViewById(rowId).findViewById(R.id.qb));
        ListView list = FromStart.shownDropDown();
        java.util.List<String> seen = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) FromStart.find(row, v -> v instanceof TextView && ((TextView) v).getText().length() > 0);
            seen.add(text != null ? text.getText().toString() : null);
            if (text != null && item.contentEquals(text.getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                waitFor(item + " chosen", () -> item.contentEquals(((TextView) ticket.findViewById(rowId).findViewById(R.id.qb)).getText()));
                return;
            }
        }
        throw new AssertionError(item + " not among " + seen);
    }
}
