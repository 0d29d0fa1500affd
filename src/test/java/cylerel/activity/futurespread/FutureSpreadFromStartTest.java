package cylerel.activity.futurespread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import contractdetails.ContractDetailsData;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.quotes.WatchlistFromStartTest;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;

/**
 * From the start: trader's watchlist -> page menu -> Add -> the contract search; ES typed, the front future's row
 * opened: its picks are the future and its calendar spread with the next ES future; the spread opens the future
 * spread screen, whose row hands the spread (its legs on CME) back to the search, which hands it on to the watchlist:
 * the page shows it at once, priced by its legs.
 */
@RunWith(RobolectricTestRunner.class)
public class FutureSpreadFromStartTest extends FromStartServerTest {
    @Test
    public void aFuturesCalendarSpreadIsPickedOnTheSpreadScreen() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        FromStart.tapInDialog(WatchlistFromStartTest.pageMenu(screen), screen.getString(R.string.ADD_TO_WATCHLIST));
        QueryContractActivity search = FromStart.open(screen, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, "ES", "E-mini S&P 500");
        List<View> picks = OptionChainFromStartTest.picks(search, "FUT");
        assertEquals("FUT BAG", OptionChainFromStartTest.texts(picks));
        picks.get(1).performClick();

        FutureSpreadActivity spread = FromStart.open(screen, FutureSpreadActivity.class);
        assertEquals("495512557/-1;495512558/1@CME", spread.spreadKey().encode());
        OptionChainFromStartTest.layOut(spread);
        ListView rows = listIn(spread.getWindow().getDecorView());
        View row = rows.getChildAt(0);
        assertTrue(((android.widget.TextView) row).getText().toString().startsWith("ES "));
        rows.performItemClick(row, 0, 0);
        // the search was opened to hand a contract back: the spread is handed back
        assertTrue(spread.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(spread).getResultCode());
        ContractDetailsData data = Shadows.shadowOf(spread).getResultIntent().getParcelableExtra(ContractDetailsData.EXTRA);
        assertEquals("495512557/-1;495512558/1@CME", data.conidKey().conidEx());
        FromStart.backWithResults();
        assertTrue("the search closed", search.isFinishing());
        FromStart.waitFor("the spread's row on the page, with its price", () -> {
            OptionChainFromStartTest.layOut(screen);
            List<String> shown = FromStart.shownTexts(screen);
            int i = shown.indexOf("ES");
            return i >= 0 && i + 1 < shown.size() && shown.get(i + 1).matches("-?[0-9.]+");
        });
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
