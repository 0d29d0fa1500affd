/*
 * Walks from the hedger's login to the delivery intent screen, waiting at each step for loaded
 * data rather than for views alone. The quotes page's first row must carry a last price before it
 * is tapped, and the Position section must read a size of 2 before its button bar is searched. The
 * Delivery button is found by its text, and its click must start DeliveryIntentActivity for the
 * held future.
 */
package cylerel.activity.futuredelivery;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Record;
import cylerel.activity.contractdetails2.ContractDetailsActivity2;
import cylerel.activity.contractdetails2.PositionSection;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.app.R;
import quotes.QuotesRow;
import strings.ResourceStrings;

/**
 * From the start: hedger (stubs/server/data.txt: 2 ES futures held, a watchlist with ES) opens the watchlist, taps ES
 * (twice: it expands first): the contract details' position section offers Delivery for the future (the session's
 * delivery intents on), which opens the futures delivery intent screen for that future.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryIntentFromStartTest extends FromStartServerTest {
    /**
     * Runs before each test, so the server's flag is already on when the test logs in.
     */
    @Before
    public void deliveryIntentsOn() {
        // precondition: the user's delivery intents are enabled for the session
        server.switchOn("isDeliveryIntentEnabled");
    }

    @Test
    public void aHeldFuturesDeliveryOpensTheDeliveryIntentScreen() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().quotesFragment());
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        // A row only counts once its quote record has a last price, so the tap below hits a row
        // filled with data, not an empty one.
        QuotesRow es = FromStart.waitFor("ES's quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            Record record = row != null ? row.quoteRecord() : null;
            return record != null && record.lastPrice() != null ? row : null;
        });
        page.contractRowClicked(es, page.getCurrentAdapter(), 0);
        page.contractRowClicked(es, page.getCurrentAdapter(), 0);
        ContractDetailsActivity2 details = FromStart.open(screen, ContractDetailsActivity2.class);

        PositionSection section = FromStart.waitFor("the position section", () -> (PositionSection) details.getSection("Position"));
        TextView size = section.getContentView().findViewById(R.id.position_detail_size);
        // The exact text "Position: 2" matches the two held futures and proves the position
        // arrived before the buttons are looked for.
        FromStart.waitFor("the position's size", () -> "Position: 2".equals(size.getText().toString()));
        android.view.ViewGroup bar = section.getContentView().findViewById(R.id.position_button_bar);
        View delivery = FromStart.waitFor("the Delivery button", () -> {
            for (int i = 0; i < bar.getChildCount(); i++) {
                View b = bar.getChildAt(i);
                // Buttons carry no id to look for, so each child of the bar is matched by text
                // against the DELIVERY resource; contentEquals compares any CharSequence, styled
                // text included.
                if (b instanceof TextView && ResourceStrings.getString(R.string.DELIVERY).contentEquals(((TextView) b).getText())) {
                    return b;
                }
            }
            return null;
        });
        delivery.performClick();
        DeliveryIntentActivity intent = FromStart.open(details, DeliveryIntentActivity.class);
        // The extra joins the future's conid and its exchange with "@", as in "495512557@CME".
        assertEquals("495512557@CME", intent.getIntent().getStringExtra("cylerel.activity.conidExchange"));
    }
}
