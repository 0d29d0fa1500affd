package cylerel.activity.selectcontract;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.activity.quotes.WatchlistFromStartTest;
import cylerel.app.R;

/**
 * From the start: trader's watchlist -> page menu -> Add -> TSLA's stock, listed on three exchanges
 * (stubs/server/data.txt): the listing picked on the contract select screen (BATS) goes through the search to the
 * watchlist, whose page shows it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractSelectFromStartTest extends FromStartServerTest {
    @Test
    public void theListingPickedForTheWatchlistShowsAtOnce() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        FromStart.waitForText(screen, "Favorites");
        FromStart.tapInDialog(WatchlistFromStartTest.pageMenu(screen), screen.getString(R.string.ADD_TO_WATCHLIST));
        QueryContractActivity search = FromStart.open(screen, QueryContractActivity.class);
        ContractSelectActivity listings = tslaListings(search);
        ListView rows = FromStart.find(listings.getWindow().getDecorView(), ListView.class);
        assertTrue(String.valueOf(rows.getAdapter().getItem(2)), String.valueOf(rows.getAdapter().getItem(2)).startsWith("TSLA BATS"));
        rows.performItemClick(null, 2, 2);
        FromStart.waitFor("the listings closing", listings::isFinishing);
        FromStart.backWithResults();
        // the search, back in front, ends with the listing and closes
        FromStart.waitFor("the search closing", search::isFinishing);
        FromStart.backWithResults();
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        FromStart.waitFor("TSLA on BATS on the page", () -> {
            OptionChainFromStartTest.layOut(screen);
            return FromStart.shownTexts(screen).containsAll(List.of("MSFT", "IBM", "TSLA"))
                    && page.getCurrentAdapter().page().getConids().stream().anyMatch(k -> "76792991@BATS".equals(k.conidEx()));
        });
    }

    /** Searches TSLA and picks its stock: TSLA trades on NASDAQ, ARCA and BATS (stubs/server/data.txt), so its three listings open. */
    public static ContractSelectActivity tslaListings(QueryContractActivity search) throws Exception {
        OptionChainFromStartTest.search(search, "TSLA", "TSLA");
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(0));
        ContractSelectActivity listings = FromStart.open(search, ContractSelectActivity.class);
        ListView rows = FromStart.find(listings.getWindow().getDecorView(), ListView.class);
        FromStart.waitFor("TSLA's listings", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        return listings;
    }
}
