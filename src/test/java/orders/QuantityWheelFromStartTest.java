package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contract.ConidExchange;
import app.login.FromStart;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartTraderLinePriceType;
import dalvarel.TextWheelDialog;
import filter.SymbolFilter;
import stubs.broker.StubBrokerServer;

/**
 * The ticket's quantity row (OrderQuantityParamItem) after login: a tap on its value opens the quantity wheel
 * (TextWheelDialog); a size typed there and taken with the keyboard's done key shows in the row, and the order
 * the transmit slider places carries it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuantityWheelFromStartTest {
    private StubBrokerServer server;
    private ActivityController<OrderEditActivity> built;

    @Before
    public void setUp() throws Exception {
        server = FromStart.server();
    }

    @After
    public void tearDown() throws Exception {
        if (built != null) {
            built.get().finish();
            built.pause().stop().destroy();
        }
        FromStart.stop(server);
    }

    @Test
    public void sizePickedInTheQuantityWheelGoesIntoTheOrder() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        built = Robolectric.buildActivity(OrderEditActivity.class, intent).setup();
        OrderEditActivity ticket = built.get();
        OrderEditFragment fragment = ticket.fragment();
        waitFor("the ticket's order rules", () -> fragment.getSubscription() != null && fragment.getSubscription().orderRules() != null);
        fragment.setPrice(ChartTraderLinePriceType.limit, 150.25);

        TextView quantity = ticket.findViewById(R.id.valueField);
        quantity.performClick();
        Dialog wheel = waitFor("the quantity wheel", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof TextWheelDialog && d.isShowing() ? d : null;
        });
        EditText typed = editText(wheel.getWindow().getDecorView());
        typed.setText("25");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitFor("the wheel closed", () -> !wheel.isShowing());
        waitFor("25 in the ticket's quantity", () -> Double.valueOf(25).equals(fragment.dataHolder().quantity()));
        assertTrue(quantity.getText().toString(), quantity.getText().toString().startsWith("25"));

        View slider = ticket.findViewById(R.id.SliderTransmit);
        slide(slider);
        waitFor("the preview shown", () -> fragment.dataHolder().isPreviewShown());
        slide(slider);
        waitFor("the submitted notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("DU100001"));
        LiveOrdersStorage live = new LiveOrdersStorage("DU100001");
        live.subscribeByFilter("DU100001", null, OrdersStatusFilter.ALL, null, -1, SymbolFilter.ALL, null, null, live);
        OrderRecord2 placed = waitFor("the order in the live orders", () -> {
            for (Object row : live.getRecordMap().values()) {
                if (row instanceof OrderRecord2 && "265598".equals(String.valueOf((Object) fields.AccountFields.CONID.getValue(((OrderRecord2) row).getSource())))) {
                    return (OrderRecord2) row;
                }
            }
            return null;
        });
        assertEquals(25.0, placed.getSize().doubleValue(), 1e-9);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags the slider's thumb from its start to its end, as a user submits. */
    private static void slide(View slider) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }
}
