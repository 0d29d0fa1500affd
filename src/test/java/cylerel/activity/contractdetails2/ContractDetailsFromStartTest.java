package cylerel.activity.contractdetails2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import control.Record;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.quotes.BaseRegularQuotesFragment;
import quotes.QuotesRow;
import cylerel.app.R;
import stubs.broker.StubBrokerServer;

/**
 * From the start: trader opens the watchlist, taps MSFT's row (twice: it expands first), the contract details screen shows the contract with
 * its trade buttons, and Buy opens the order ticket for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsFromStartTest {
    private StubBrokerServer server;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
    }

    @Test
    public void watchlistRowOpensContractDetailsWhoseBuyOpensTheTicket() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        // stubs/server/data.txt: watchlist trader $Favorites,272093@NASDAQ,8314@NYSE
        QuotesRow msft = FromStart.waitFor("MSFT's quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            Record record = row != null ? row.quoteRecord() : null;
            return record != null && record.lastPrice() != null ? row : null;
        });
        // the first tap expands the row, the second opens its contract details
        page.contractRowClicked(msft, page.getCurrentAdapter(), 0);
        page.contractRowClicked(msft, page.getCurrentAdapter(), 0);

        ContractDetailsActivity2 details = FromStart.open(screen, ContractDetailsActivity2.class);
        FromStart.waitFor("the trade panel ready", () -> details.tradePanel().isReady());
        assertEquals("MSFT", details.record().getSymbol());
        View buy = details.tradePanel().view().findViewById(R.id.cd_buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        Intent ticket = FromStart.nextStarted(details, AppServices.getRouter().orderEditActivity());
        assertEquals('B', ticket.getCharExtra("cylerel.act.contractdetails.orderSide", ' '));
    }
}
