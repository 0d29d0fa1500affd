package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Record;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.activity.quotes.WatchlistFromStartTest;
import cylerel.chart.FullScreenChartActivity;
import quotes.QuotesRow;
import cylerel.app.R;

/**
 * From the start: trader opens the watchlist, taps MSFT's row (twice: it expands first), the contract details screen shows the contract with
 * its trade buttons, and Buy opens the order ticket for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsFromStartTest extends FromStartServerTest {
    /** Logs in as trader, opens the watchlist and taps MSFT's row twice: the first tap expands it, the second opens its contract details. */
    public static ContractDetailsActivity2 openMsftFromTheWatchlist() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        // stubs/server/data.txt: watchlist trader $Favorites,272093@NASDAQ,8314@NYSE
        QuotesRow msft = FromStart.waitFor("MSFT's quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            Record record = row != null ? row.quoteRecord() : null;
            return record != null && record.lastPrice() != null ? row : null;
        });
        page.contractRowClicked(msft, page.getCurrentAdapter(), 0);
        page.contractRowClicked(msft, page.getCurrentAdapter(), 0);
        return FromStart.open(screen, ContractDetailsActivity2.class);
    }

    @Test
    public void watchlistRowOpensContractDetailsWhoseBuyOpensTheTicket() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        FromStart.waitFor("the trade panel ready", () -> details.tradePanel().isReady());
        assertEquals("MSFT", details.record().getSymbol());
        View buy = details.tradePanel().view().findViewById(R.id.cd_buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        Intent ticket = FromStart.nextStarted(details, AppServices.getRouter().orderEditActivity());
        assertEquals('B', ticket.getCharExtra("cylerel.act.contractdetails.orderSide", ' '));
    }

    /** With the details in front when the connection comes back, MSFT's shown last price follows the new server's (near 410 before, 100 there). */
    @Test
    public void quoteFollowsTheNewServerWhenTheConnectionIsBack() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        TextView last = (TextView) details.getWindow().getDecorView().findViewWithTag(ContractDetailsActivity2.ContractInfoPanel.LAST);
        FromStart.waitFor("MSFT's last price", () -> last.isShown() && price(last) > 300);
        server = serverBackWithMsftAt(server, 100.00);
        FromStart.waitFor("MSFT's last at the new server's price", () -> last.isShown() && price(last) < 200);
    }

    /** With MSFT's ticket (the details' Buy) in front when the connection comes back, its header's last price follows the new server's. */
    @Test
    public void ticketHeaderFollowsTheNewServerWhenTheConnectionIsBack() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        FromStart.waitFor("the trade panel ready", () -> details.tradePanel().isReady());
        FromStart.tap(details.tradePanel().view().findViewById(R.id.cd_buy_button));
        OrderEditActivity ticket = FromStart.open(details, OrderEditActivity.class);
        TextView last = ticket.findViewById(R.id.last_price);
        FromStart.waitFor("MSFT's last price in the ticket's header", () -> last.isShown() && price(last) > 300);
        server = serverBackWithMsftAt(server, 100.00);
        FromStart.waitFor("the header's last at the new server's price", () -> last.isShown() && price(last) < 200);
    }

    /** The server closes, the app shows it connecting, a new server on the same port has MSFT at that price; the user takes the notice that the connection is back. Returns the new server. */
    public static stubs.broker.StubBrokerServer serverBackWithMsftAt(stubs.broker.StubBrokerServer server, double last) throws Exception {
        int port = server.port();
        server.close();
        FromStart.waitFor("the app connecting again", () -> WatchlistFromStartTest.dialogShowing("Connecting"));
        server = stubs.broker.StubBrokerServer.start(port, stubs.broker.StubBrokerServer.defaultData());
        server.setLast(272093, last);
        FromStart.tapInDialog(FromStart.waitFor("the notice", () -> WatchlistFromStartTest.dialogShowing("The connection is back.")), "OK");
        return server;
    }

    /** The price a shown text reads (0 while it reads none). */
    private static double price(TextView text) {
        String digits = text.getText().toString().replaceAll("[^0-9.]", "");
        return digits.isEmpty() ? 0 : Double.parseDouble(digits);
    }

    /** The chart button left of Buy shows its image and opens the contract's full-screen chart. */
    @Test
    public void chartButtonOpensTheFullScreenChart() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        ImageView chart = details.tradePanel().view().findViewById(R.id.full_chart);
        FromStart.tap(chart);
        assertNotNull(chart.getDrawable());
        assertNotNull(FromStart.nextStarted(details, FullScreenChartActivity.class));
    }

    /** The title bar's back arrow closes the contract details, as the back key does. */
    @Test
    public void titleBarArrowClosesTheDetails() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        FromStart.tap(details.getTwsToolbar().getNavigationView());
        assertTrue(details.isFinishing());
    }

    /** The trader's MSFT position (stubs/server/data.txt: U200001 15 @ 380) shows in its section; a P&L tap shows how it is computed. */
    @Test
    public void positionSectionShowsTheHeldPositionAndHowItsPnlIsComputed() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();

        PositionSection section = FromStart.waitFor("the position section", () -> (PositionSection) details.getSection("Position"));
        TextView size = section.getContentView().findViewById(R.id.position_detail_size);
        FromStart.waitFor("the position's size", () -> "Position: 15".equals(size.getText().toString()));
        assertTrue(((TextView) section.getContentView().findViewById(R.id.position_detail_avg_price)).getText().toString().contains("380"));

        section.getContentView().findViewById(R.id.position_detail_pnl).performClick();
        PnLComputationBottomSheetFragment sheet = FromStart.waitFor("the P&L computation sheet", () ->
                (PnLComputationBottomSheetFragment) details.getSupportFragmentManager().findFragmentByTag("PnLComputation"));
        RecyclerView steps = FromStart.waitFor("the computation's steps", () -> {
            RecyclerView list = sheet.getView() != null ? sheet.getView().findViewById(R.id.field_additional_info) : null;
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 4 ? list : null;
        });
        steps.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        steps.layout(0, 0, 1000, steps.getMeasuredHeight());
        android.view.ViewGroup cost = (android.view.ViewGroup) steps.getChildAt(1);
        assertEquals("Average cost", ((TextView) cost.getChildAt(0)).getText().toString());
        assertEquals("380", ((TextView) cost.getChildAt(1)).getText().toString());
        android.view.ViewGroup result = (android.view.ViewGroup) steps.getChildAt(3);
        assertTrue(((TextView) result.getChildAt(1)).getText().toString().startsWith("("));
        sheet.dismiss();

        // Close position opens the ticket on the side that closes the long position: sell
        android.view.ViewGroup bar = section.getContentView().findViewById(R.id.position_button_bar);
        View close = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) == section.buttonsPanel.closeButton) {
                close = bar.getChildAt(i);
            }
        }
        assertTrue(close != null);
        close.performClick();
        Intent ticket = FromStart.nextStarted(details, AppServices.getRouter().orderEditActivity());
        assertEquals('S', ticket.getCharExtra("cylerel.act.contractdetails.orderSide", ' '));
    }

    /** The market data section, shown open, keeps following MSFT's quote: the volume it shows goes on growing with the day's trades. */
    @Test
    public void shownMarketDataSectionFollowsTheQuote() throws Exception {
        ContractDetailsActivity2 details = openMsftFromTheWatchlist();
        BaseCdSectionWrapper section = FromStart.waitFor("the market data section", () -> details.getSection("marketdata"));
        TextView volume = section.getSectionView().findViewById(R.id.value);
        FromStart.waitFor("MSFT's volume in the section", () -> section.isExpanded() && volume.isShown() && volume.length() > 0);
        ((ContractDetailsSubscription) details.getSubscription().sections.get("marketdata")).onSectionShown(section);
        String shown = volume.getText().toString();
        FromStart.waitFor("a newer volume in the section", () -> !shown.contentEquals(volume.getText()));
    }
}
