package cylerel.activity.trades;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;

/**
 * From the start: two market orders the server holds (MSFT, IBM) fill; Orders and trades -> Trades lists both fills,
 * and the list's filter (its filter icon, then a typed symbol) keeps only the rows of that symbol; clearing it brings
 * the other back; IBM's row then opens IBM's fill.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesFilterFromStartTest extends FromStartServerTest {
    public TradesFilterFromStartTest() {
        super("order DU100001 272093 B 5 MKT 0 DAY", "order DU100001 8314 B 3 MKT 0 DAY");
    }

    @Test
    public void typedSymbolFiltersTheTradesList() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(1);
        ListView list = FromStart.waitFor("the trades list", () -> screen.findViewById(R.id.trades_list));
        FromStart.waitFor("both fills listed", () -> symbols(list).contains("MSFT") && symbols(list).contains("IBM"));

        FromStart.tap(screen.findViewById(R.id.ivFilter));
        EditText filter = FromStart.waitFor("the filter field", () -> screen.findViewById(R.id.etFilter).isShown() ? (EditText) screen.findViewById(R.id.etFilter) : null);
        filter.setText("ib");
        FromStart.waitFor("only IBM's fill listed", () -> !symbols(list).isEmpty() && symbols(list).stream().allMatch("IBM"::equals));
        filter.setText("");
        FromStart.waitFor("both fills listed again", () -> symbols(list).contains("MSFT") && symbols(list).contains("IBM"));
        assertEquals(2, new java.util.HashSet<>(symbols(list)).size());
        // IBM's row opens IBM's fill (the list page is left: its trades request ends before the test's logout)
        int ibm = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TradesTableRow && ((TradesTableRow) item).canOpenDetails() && "IBM".equals(((TradesTableRow) item).getTrade().getSymbol())) {
                ibm = i;
            }
        }
        list.performItemClick(null, ibm, ibm);
        FromStart.waitForText(FromStart.open(screen, TradeDetailsActivity.class), ".*IBM.*");
    }

    /** The sort sheet's Symbol A-Z puts the fills in symbol order. */
    @Test
    public void symbolSortOrdersTheTradesList() throws Exception {
        RootContainerActivity screen = FromStart.ordersAndTrades(1);
        ListView list = FromStart.waitFor("the trades list", () -> screen.findViewById(R.id.trades_list));
        FromStart.waitFor("both fills listed", () -> symbols(list).contains("MSFT") && symbols(list).contains("IBM"));
        FromStart.tap(screen.findViewById(R.id.sortPill));
        FromStart.tapInDialog(FromStart.waitFor("the sort sheet", org.robolectric.shadows.ShadowDialog::getLatestDialog), "Symbol A-Z");
        FromStart.waitFor("the fills in symbol order", () -> symbols(list).equals(List.of("IBM", "MSFT")));
    }

    /** The symbols of the list's trade rows, in list order. */
    private static List<String> symbols(ListView list) {
        List<String> symbols = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TradesTableRow && !(item instanceof TradesTableRow.SpecialRow) && ((TradesTableRow) item).getTrade() != null) {
                symbols.add(((TradesTableRow) item).getTrade().getSymbol());
            }
        }
        return symbols;
    }
}
