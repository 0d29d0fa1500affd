package orders;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import app.login.FromStart;
import control.Control;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.trades.TradingSettingsActivity;
import cylerel.app.R;

/**
 * The ticket's trading presets from the start: the ticket's menu icon opens its menu, whose first entry opens the
 * presets screen; its web view loads the settings page from the server's web-app address and is given the user's
 * presets (stubs/server: 35=WJ kind presets); a size and time in force the page sends back through its bridge ($app) are
 * the next ticket's, and a size the server refuses leaves the screen done loading, the app connected and the page
 * given the answers to its next changes. Closed with back, it leaves the ticket under it with its quantity and its
 * conditions row.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingPresetsFromStartTest extends TicketFromStart {
    private Activity main;
    private OrderEditActivity ticket;
    private TradingSettingsActivity presets;
    private ShadowWebView page;

    @Test
    public void sizeAndTimeInForceChangedOnThePresetsPageAreTheNextTickets() throws Exception {
        openPresetsPage();
        send("{\"action\":\"save\",\"data\":{\"D\":{\"TIF\":\"GTC\",\"SIZE\":25}}}");
        // the server answers the page with the presets now
        waitFor("the changed presets given to the page", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\\\"TIF\\\":\\\"GTC\\\""));
        close(ticket);
        OrderEditActivity next = buyTicket(main, "8314@SMART", "IBM");
        waitFor("GTC the next ticket's time in force", () -> {
            TimeInForce tif = next.fragment().dataHolder().getTifOption();
            return tif != null && "GTC".equals(tif.getCode());
        });
        FromStart.waitForText(next, "25");
    }

    @Test
    public void refusedChangesLeaveTheScreenDoneLoadingConnectedAndHearingTheNextAnswers() throws Exception {
        openPresetsPage();
        View progress = presets.findViewById(R.id.loadingProgressBar);
        // the server's error reply comes on the connection's thread once the screen is laid out
        send("{\"action\":\"save\",\"data\":{\"D\":{\"SIZE\":0}}}");
        waitFor("the presets screen done loading", () -> !progress.isShown());
        assertTrue(Control.getInstance().getConnection().isConnected());
        // a second refusal, then a size the server keeps: the page is given the presets with it
        send("{\"action\":\"save\",\"data\":{\"D\":{\"SIZE\":-5}}}");
        send("{\"action\":\"save\",\"data\":{\"D\":{\"SIZE\":12}}}");
        waitFor("the presets with size 12 given to the page", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\\\"SIZE\\\":12"));
    }

    @Test
    public void theTicketKeepsItsQuantityAndConditionsRowWhenThePresetsPageIsClosed() throws Exception {
        openPresetsPage();
        TextView quantity = ticket.findViewById(R.id.valueField);
        assertEquals("100", quantity.getText().toString());
        View add = ticket.findViewById(R.id.add_conditions_button);
        assertTrue(add.isShown());
        cover(ticket);
        presets.onBackPressed();
        waitFor("the presets screen closed", presets::isFinishing);
        FromStart.backToUnfinished();
        uncover(ticket);
        FromStart.waitForText(ticket, "Quantity");
        assertTrue(quantity.isShown());
        assertEquals("100", quantity.getText().toString());
        waitFor("the conditions row with its Add", add::isShown);
    }

    /** trader/secret42 -> an IBM ticket -> its menu icon -> "IBM trading presets": the page with the user's presets. */
    private void openPresetsPage() throws Exception {
        // the login's flags put trading presets on the ticket (the menu entry) and in force on a new order (OrderView)
        server.switchOn("tradingPresets");
        server.switchOn("pinRequired");
        main = FromStart.mainScreen("trader", "secret42");
        ticket = buyTicket(main, "8314@SMART", "IBM");
        View icon = waitFor("the ticket's menu icon", () -> {
            View v = ticket.findViewById(R.id.vertical_ellipsis_icon_id);
            return v != null && v.isShown() && v.getWidth() > 0 && v.hasOnClickListeners() ? v : null;
        });
        FromStart.tap(icon);
        FromStart.tapInDialog(FromStart.shownDialog(ticket), "IBM trading presets");

        presets = FromStart.open(ticket, TradingSettingsActivity.class);
        FromStart.waitForText(presets, "IBM trading presets");
        page = Shadows.shadowOf((WebView) presets.findViewById(R.id.webview));
        waitFor("the settings page loaded from the server", () -> ("http://127.0.0.1:" + server.port() + "/webapp/settings.html").equals(page.getLastLoadedUrl()));
        waitFor("the user's presets given to the page", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\\\"DSZ\\\":100"));
    }

    /** The page sends a message through its bridge, as its script's sendToNativeApp does ($app.sendJSON). */
    private void send(String message) throws Exception {
        FromStart.pageSends(page, message);
    }
}
