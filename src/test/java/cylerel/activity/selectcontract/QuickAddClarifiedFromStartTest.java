/*
 * Runs from login as trader through Trade -> Buy to the contract search, searches TSLA and taps
 * the + beside its result. When the clarification screen lists TSLA's three listings, it picks the
 * second one. The clarification's result is handed back to the search by hand. The test then waits
 * until the stub server has stored a watchlist page holding conid 76792991, and until the
 * watchlist page shows MSFT, IBM and TSLA. listOf finds the clarification's list by walking its
 * view tree.
 */
package cylerel.activity.selectcontract;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.app.R;
import strings.ResourceStrings;

/**
 * From the start: the search's "+" (quick add to the watchlist) on a contract listed on several exchanges
 * (stubs/server/data.txt: listing 76792991 ARCA BATS) asks which listing in the clarification list; the one picked
 * there reaches the watchlist (Trade -> Buy's search, which shows the +).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAddClarifiedFromStartTest extends FromStartServerTest {
    @Test
    public void theListingPickedForAQuickAddReachesTheWatchlist() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.BUY));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        search.editor().setText("TSLA");
        // Fires the keyboard's search action on the editor, so the search runs as if submitted
        // from the keyboard.
        search.editor().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        View list = search.findViewById(R.id.type_ahead_result_list);
        // Lays the screen out on each poll, then returns the + inside the parent row of the TSLA
        // text once the result list is shown; a null result keeps waitFor polling.
        View plus = FromStart.waitFor("TSLA's + among the search results", () -> {
            OptionChainFromStartTest.layOut(search);
            View symbol = list.isShown() ? OptionChainFromStartTest.find(list, "TSLA") : null;
            return symbol == null ? null : OptionChainFromStartTest.find((View) symbol.getParent(), "+");
        });
        plus.performClick();

        ContractSelectActivity clarification = FromStart.open(search, ContractSelectActivity.class);
        ListView rows = listOf(clarification);
        FromStart.waitFor("the three listings", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // Position 1 with id 1 picks the second of the three rows, without passing a view.
        rows.performItemClick(null, 1, 1);
        FromStart.waitFor("the clarification list closing", clarification::isFinishing);
        // Passes the clarification's request intent, result code and result intent to the search
        // as its activity result, which lets the search go on with the picked listing.
        Shadows.shadowOf(search).receiveResult(clarification.getIntent(), Shadows.shadowOf(clarification).getResultCode(),
                Shadows.shadowOf(clarification).getResultIntent());
        // the add is stored (on the server), and the watchlist page (data.txt: trader's $Favorites MSFT, IBM) lists TSLA too
        FromStart.waitFor("TSLA stored with the watchlist",
                () -> server.storedPages("trader").stream().anyMatch(page -> page.contains("76792991")));
        RootContainerActivity screen = FromStart.openPage(main, AppServices.getRouter().quotesFragment());
        FromStart.waitFor("TSLA on the watchlist page", () -> {
            OptionChainFromStartTest.layOut(screen);
            return FromStart.shownTexts(screen).containsAll(List.of("MSFT", "IBM", "TSLA"));
        });
    }

    /** The screen's list (the first ListView under its window). */
    private static ListView listOf(ContractSelectActivity screen) {
        // Breadth-first walk: each group's children are appended while the index moves along the
        // list. The first ListView returned is therefore the shallowest one, and the earliest in
        // child order at that depth.
        List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ListView) {
                return (ListView) views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int k = 0; k < ((ViewGroup) views.get(i)).getChildCount(); k++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(k));
                }
            }
        }
        // Reached only when no view anywhere in the window's tree is a ListView.
        throw new AssertionError("no list on " + screen);
    }
}
