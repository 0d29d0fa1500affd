package cylerel.activity.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import control.Record;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.quotes.edit.QuotesPageEditActivity;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigDialog;
import quotes.QuotesRow;

/**
 * From the start: trader logs in (the login syncs the watchlists the server stores for the user) and opens the
 * watchlist page, whose table's rows stream the server's quotes; the page's menu edits the page (remove, reorder),
 * and the edited page is stored on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistFromStartTest extends FromStartServerTest {
    /** The watchlist page with both rows (stubs/server/data.txt: watchlist trader $Favorites,272093@NASDAQ,8314@NYSE) shown. */
    private RootContainerActivity watchlist() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        FromStart.waitForText(screen, "Favorites");
        FromStart.waitFor("MSFT and IBM shown", () -> FromStart.shownTexts(screen).containsAll(List.of("MSFT", "IBM")));
        return screen;
    }

    @Test
    public void watchlistPageStreamsTheServersQuotes() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("trader", "secret42"), AppServices.getRouter().quotesFragment());
        FromStart.waitForText(screen, "Favorites");
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        Record msft = FromStart.waitFor("MSFT's quote in the page's first row", () -> {
            QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
            return row != null && row.quoteRecord() != null && row.quoteRecord().lastPrice() != null ? row.quoteRecord() : null;
        });
        assertEquals("MSFT", msft.symbol());
        // the server's price moves around data.txt's 410.20
        assertEquals(410.20, Double.parseDouble(msft.lastPrice()), 40.0);
        // (a row another test added may be kept by the session's storage)
        assertTrue(page.getCurrentAdapter().rows().size() >= 2);
        // the row's cells show the symbol, then the last price as it streams
        FromStart.waitFor("MSFT's row showing its last price", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            int i = shown.indexOf("MSFT");
            return i >= 0 && i + 1 < shown.size() && shown.get(i + 1).equals(msft.lastPrice());
        });
        assertTrue(FromStart.shownTexts(screen).contains("IBM"));
    }

    /**
     * Add (menu -> search -> AAPL's stock), reorder and remove in one session (the session keeps its pages across
     * tests; the page ends as data.txt has it). Each edit reaches the server's stored page.
     */
    @Test
    public void addReorderAndRemoveReachTheServersPage() throws Exception {
        RootContainerActivity screen = watchlist();
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        click(find(menu.getWindow().getDecorView(), screen.getString(R.string.ADD_TO_WATCHLIST)));
        // the contract search: type AAPL, search, open AAPL's row, pick its stock
        cylerel.activity.selectcontract.QueryContractActivity search = FromStart.open(screen, cylerel.activity.selectcontract.QueryContractActivity.class);
        search.editor().setText("AAPL");
        search.editor().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        View list = search.findViewById(R.id.type_ahead_result_list);
        click(FromStart.waitFor("AAPL among the search results", () -> {
            layOut(search);
            return list.isShown() ? find(list, "AAPL") : null;
        }));
        click(FromStart.waitFor("AAPL's stock among its contracts", () -> {
            layOut(search);
            return find(list, "STK");
        }));
        FromStart.waitFor("the search handing AAPL back", search::isFinishing);
        Shadows.shadowOf(screen).receiveResult(search.getIntent(), Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        FromStart.backToUnfinished();
        FromStart.waitFor("AAPL on the page, after MSFT and IBM", () -> before(screen, "IBM", "AAPL") && before(screen, "MSFT", "IBM"));

        // the editor (the page is saved as the screen goes under it): AAPL dragged to the top
        QuotesPageEditActivity editor = openEditor(screen);
        stored("the server storing the page with AAPL", p -> p.equals("$Favorites,272093@NASDAQ,8314@NYSE,265598@NASDAQ"));
        ((cylerel.activity.quotes.edit.PageEditAdapter) editor.adapter()).onItemMove(2, 0);
        saveAndReturn(screen, editor);
        FromStart.waitFor("AAPL above MSFT", () -> before(screen, "AAPL", "MSFT"));
        stored("the server storing the new order", p -> p.equals("$Favorites,265598@NASDAQ,272093@NASDAQ,8314@NYSE"));

        // the editor again: AAPL checked and removed
        editor = openEditor(screen);
        click(rowShowing(editor, "AAPL"));
        editor.findViewById(R.id.delete_btn).performClick();
        saveAndReturn(screen, editor);
        FromStart.waitFor("AAPL gone from the page", () -> {
            List<String> shown = FromStart.shownTexts(screen);
            return shown.containsAll(List.of("MSFT", "IBM")) && !shown.contains("AAPL");
        });
        stored("the server storing the page without AAPL", p -> p.equals("$Favorites,272093@NASDAQ,8314@NYSE"));
    }

    /** The editor's title bar arrow does what back does: with IBM deleted it asks to save; Cancel closes it. */
    @Test
    public void editorsArrowAsksToSaveTheChanges() throws Exception {
        RootContainerActivity screen = watchlist();
        QuotesPageEditActivity editor = openEditor(screen);
        FromStart.tap(rowShowing(editor, "IBM"));
        FromStart.tap(editor.findViewById(R.id.delete_btn));
        FromStart.tap(editor.getTwsToolbar().getNavigationView());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm != null && confirm.isShowing() && FromStart.shownTexts(confirm).contains(editor.getString(R.string.save_changes_question)));
        FromStart.tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        FromStart.waitFor("the editor closed", editor::isFinishing);
    }

    /** IBM dragged above MSFT, then the editor made again (as a rotation does): its arrow still asks to save; Cancel closes it. */
    @Test
    public void editorAsksToSaveAReorderAfterARotation() throws Exception {
        RootContainerActivity screen = watchlist();
        QuotesPageEditActivity editor = openEditor(screen);
        ((cylerel.activity.quotes.edit.PageEditAdapter) editor.adapter()).onItemMove(1, 0);
        editor.recreate();
        QuotesPageEditActivity rotated = FromStart.waitFor("the editor made again", () -> {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (a instanceof QuotesPageEditActivity && a != editor) {
                    return (QuotesPageEditActivity) a;
                }
            }
            return null;
        });
        layOut(rotated);
        FromStart.tap(rotated.getTwsToolbar().getNavigationView());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no save confirmation shown", confirm != null && confirm.isShowing()
                && FromStart.shownTexts(confirm).contains(rotated.getString(R.string.save_changes_question)));
        FromStart.tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        FromStart.waitFor("the editor closed", rotated::isFinishing);
    }

    @Test
    public void pageMenuOpensOnTheFirstVisit() throws Exception {
        RootContainerActivity screen = watchlist();
        PageConfigDialog menu = pageMenu(screen);
        assertTrue(FromStart.shownTexts(menu).containsAll(List.of(screen.getString(R.string.ADD_TO_WATCHLIST), screen.getString(R.string.EDIT))));
    }

    /** demo has no stored pages: "+" -> a page named Swing; the title bar's page menu icon then opens the page's menu. */
    @Test
    public void newPageGetsItsPageMenu() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().quotesFragment());
        FromStart.tap(FromStart.waitFor("the add page button", () -> screen.findViewById(R.id.add_tab_text)));
        AlertDialog add = (AlertDialog) FromStart.shownDialog(screen);
        FromStart.find(add.getWindow().getDecorView(), android.widget.EditText.class).setText("Swing");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.waitForText(screen, "Swing");
        assertTrue(FromStart.shownTexts(pageMenu(screen)).contains(screen.getString(R.string.EDIT)));
    }

    /** hedger's one page is Futures (ES): "+" -> Energy, Save; the new, empty page is the one shown, its tab picked. */
    @Test
    public void savedNewPageIsTheOneShown() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().quotesFragment());
        FromStart.waitFor("Futures showing ES", () -> {
            layOut(screen);
            return FromStart.shownTexts(screen).contains("ES");
        });
        FromStart.tap(FromStart.waitFor("the add page button", () -> screen.findViewById(R.id.add_tab_text)));
        AlertDialog add = (AlertDialog) FromStart.shownDialog(screen);
        FromStart.find(add.getWindow().getDecorView(), android.widget.EditText.class).setText("Energy");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.waitFor("the Energy page shown, not Futures' ES", () -> {
            layOut(screen);
            List<String> shown = FromStart.shownTexts(screen);
            return shown.contains("Energy") && !shown.contains("ES");
        });
        com.google.android.material.tabs.TabLayout tabs = FromStart.find(screen.getWindow().getDecorView(), com.google.android.material.tabs.TabLayout.class);
        assertEquals("Energy", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    }

    /**
     * Taps the title bar's page menu icon (shown) and shows the menu it asks for: Android builds the dialog with
     * onCreateDialog(id, args), Robolectric's showDialog calls only onCreateDialog(id), so the test builds it.
     */
    public static PageConfigDialog pageMenu(RootContainerActivity screen) throws Exception {
        View icon = FromStart.waitFor("the page menu icon", () -> {
            View v = screen.findViewById(R.id.vertical_ellipsis_icon_id);
            return v != null && v.isShown() && v.hasOnClickListeners() ? v : null;
        });
        icon.performClick();
        assertEquals(Integer.valueOf(BaseActivity.PAGE_CONFIG_DIALOG_ID), Shadows.shadowOf(screen).getLastShownDialogId());
        return (PageConfigDialog) FromStart.shownDialog(screen);
    }

    @Test
    public void manageColumnsOpensTheColumnChooserForThePagesLayout() throws Exception {
        RootContainerActivity screen = watchlist();
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        click(find(menu.getWindow().getDecorView(), screen.getString(R.string.MANAGE_COLUMNS)));
        cylerel.activity.columnchooser.WebAppColumnsChooserActivity chooser =
                FromStart.open(screen, cylerel.activity.columnchooser.WebAppColumnsChooserActivity.class);
        // the chooser (a web app) edits the layout of the shown page, a quotes layout
        assertEquals("WATCHLIST.Favorites", chooser.getIntent().getStringExtra("cylerel.layout_id"));
        assertEquals(cylerel.shared.ui.table.TableLayout.LayoutType.QUOTES.getCode(), chooser.getIntent().getStringExtra("cylerel.layout_type"));
    }

    /**
     * Manage columns -> the chooser (a web app the server serves) keeps the user's choice, the page's columns without
     * the last price, and finishes; its result reaches the watchlist, whose rows then show the chosen columns.
     */
    @Test
    public void columnsChosenInTheChooserBecomeThePagesColumns() throws Exception {
        RootContainerActivity screen = watchlist();
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        cylerel.shared.ui.table.TableLayout shown = page.getCurrentAdapter().columns();
        FromStart.waitFor("MSFT's last price after its symbol", () -> afterMsft(screen, page));
        java.util.List<cylerel.shared.ui.table.TableColumn> chosen = new java.util.ArrayList<>(shown.getColumns());
        chosen.removeIf(c -> c instanceof cylerel.shared.ui.table.LastPriceColumn);
        assertEquals(shown.getColumns().size() - 1, chosen.size());
        try {
            chooseColumns(screen, shown, chosen);
            FromStart.waitFor("the page's rows with the chosen columns", () -> {
                layOut(screen);
                utils.QuotesAdapter adapter = page.getCurrentAdapter();
                return adapter != null && adapter.columns().getColumns().size() == chosen.size() && FromStart.shownTexts(screen).contains("MSFT")
                        && !afterMsft(screen, page);
            });
        } finally {
            cylerel.shared.ui.table.TableLayouts.getInstance().put(shown);
        }
    }

    /** Manage columns -> the chooser keeps the page's columns and a Bid column; each row then shows its contract's bid. */
    @Test
    public void bidColumnChosenShowsEachRowsBid() throws Exception {
        RootContainerActivity screen = watchlist();
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) screen.fragment();
        cylerel.shared.ui.table.TableLayout shown = page.getCurrentAdapter().columns();
        java.util.List<cylerel.shared.ui.table.TableColumn> chosen = new java.util.ArrayList<>(shown.getColumns());
        chosen.add(cylerel.shared.ui.table.BidColumn.createBidColumn());
        try {
            chooseColumns(screen, shown, chosen);
            // MSFT's and IBM's rows show the bid their quote holds, in the row's bid cell
            for (String symbol : List.of("MSFT", "IBM")) {
                FromStart.waitFor(symbol + "'s bid in its row", () -> {
                    layOut(screen);
                    QuotesRow row = page.getCurrentAdapter().rows().stream()
                            .filter(r -> r.quoteRecord() != null && symbol.equals(r.quoteRecord().symbol())).findFirst().orElse(null);
                    String bid = row != null ? row.quoteRecord().getBid() : null;
                    View label = symbolCell(screen.getWindow().getDecorView(), symbol);
                    View cell = label != null ? ((View) label.getParent()).findViewById(R.id.bidValue) : null;
                    // the quote moves every half second: the cell shows the bid of this tick or the last one
                    String text = cell != null && cell.isShown() ? ((TextView) cell).getText().toString() : "";
                    return bid != null && text.matches("[0-9.]+")
                            && Math.abs(Double.parseDouble(text) - Double.parseDouble(bid)) < Double.parseDouble(bid) * 0.01;
                });
            }
        } finally {
            cylerel.shared.ui.table.TableLayouts.getInstance().put(shown);
        }
    }

    /**
     * hedger's Futures page -> Manage columns: the page sends the change, the symbol and a Bid; ES's row then shows its
     * change, ES and its bid, in that order.
     */
    @Test
    public void chosenColumnsShowInTheirOrderWithTheBid() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().quotesFragment());
        FromStart.waitFor("Futures showing ES", () -> {
            layOut(screen);
            return FromStart.shownTexts(screen).contains("ES");
        });
        FromStart.tapInDialog(pageMenu(screen), screen.getString(R.string.MANAGE_COLUMNS));
        FromStart.chooseColumns(screen, "q.sym", "q.chg", "q.sym", "q.bid");
        FromStart.waitFor("ES's row: its change, ES, its bid", () -> {
            layOut(screen);
            View symbol = symbolCell(screen.getWindow().getDecorView(), "ES");
            View bid = symbol != null ? ((View) symbol.getParent()).findViewById(R.id.bidValue) : null;
            List<String> shown = FromStart.shownTexts(screen);
            int i = shown.indexOf("ES");
            return bid != null && bid.isShown() && i > 0 && i + 1 < shown.size() && shown.get(i - 1).matches("[-+]?[0-9.,]+")
                    && shown.get(i + 1).matches("[0-9.,]+") && shown.get(i + 1).contentEquals(((TextView) bid).getText());
        });
    }

    /**
     * hedger's Futures page -> Manage columns -> symbol, bid, last, change saved: ES's row, in those columns, goes on
     * showing the server's bid as it moves.
     */
    @Test
    public void rowsKeepStreamingAfterTheChosenColumnsAreSaved() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen("hedger", "hedge55"), AppServices.getRouter().quotesFragment());
        FromStart.waitFor("Futures showing ES", () -> shownAfter(screen, "ES") != null);
        FromStart.tapInDialog(pageMenu(screen), screen.getString(R.string.MANAGE_COLUMNS));
        FromStart.chooseColumns(screen, "q.sym", "q.sym", "q.bid", "q.lst", "q.chg");
        String bid = FromStart.waitFor("ES's bid after ES", () -> {
            View symbol = symbolCell(screen.getWindow().getDecorView(), "ES");
            View cell = symbol != null ? ((View) symbol.getParent()).findViewById(R.id.bidValue) : null;
            String after = shownAfter(screen, "ES");
            return cell != null && cell.isShown() && ((TextView) cell).getText().toString().equals(after) ? after : null;
        });
        FromStart.waitFor("ES's bid moving on from " + bid, () -> {
            String after = shownAfter(screen, "ES");
            return after != null && !after.equals(bid);
        });
    }

    /**
     * trader's Favorites open; the server goes away and another one comes on the same port, quoting IBM near 30:
     * once the connection is back (its notice closed), IBM's row shows the new server's price, the page left open.
     */
    @Test
    public void rowsShowTheNewServersQuotesWhenTheConnectionIsBack() throws Exception {
        RootContainerActivity screen = watchlist();
        FromStart.waitFor("IBM's last price", () -> shownAfter(screen, "IBM") != null);
        int port = server.port();
        server.close();
        FromStart.waitFor("the app connecting again", () -> dialogShowing("Connecting"));
        server = stubs.broker.StubBrokerServer.start(port, stubs.broker.StubBrokerServer.defaultData());
        server.setLast(8314, 30.00);
        FromStart.tapInDialog(FromStart.waitFor("the notice", () -> dialogShowing("The connection is back.")), "OK");
        FromStart.waitFor("IBM's row at the new server's price", () -> {
            String last = shownAfter(screen, "IBM");
            return last != null && Double.parseDouble(last.replace(",", "")) < 60;
        });
    }

    /** The number shown right after the text (a row's next cell), laid out as the screen draws it; null if none. */
    private static String shownAfter(Activity screen, String text) {
        layOut(screen);
        List<String> shown = FromStart.shownTexts(screen);
        int i = shown.indexOf(text);
        return i >= 0 && i + 1 < shown.size() && shown.get(i + 1).matches("[0-9.,]+") ? shown.get(i + 1) : null;
    }

    /** The dialog shown now that shows the text, null if none. */
    public static android.app.Dialog dialogShowing(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && FromStart.shownTexts(dialog).stream().anyMatch(t -> t.contains(text))) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Manage columns -> the chooser; the web app's part: the chosen columns are kept as the page's layout, then it
     * finishes, and its result reaches the watchlist screen.
     */
    private static void chooseColumns(RootContainerActivity screen, cylerel.shared.ui.table.TableLayout shown,
                                      java.util.List<cylerel.shared.ui.table.TableColumn> chosen) throws Exception {
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        click(find(menu.getWindow().getDecorView(), screen.getString(R.string.MANAGE_COLUMNS)));
        cylerel.activity.columnchooser.WebAppColumnsChooserActivity chooser =
                FromStart.open(screen, cylerel.activity.columnchooser.WebAppColumnsChooserActivity.class);
        cylerel.shared.ui.table.TableLayouts.getInstance().put(new cylerel.shared.ui.table.TableLayout(
                chooser.getIntent().getStringExtra("cylerel.layout_id"), shown.getLayoutType(), chosen));
        ((cylerel.activity.webdrv.WebDrivenSubscription) chooser.fragment().getSubscription()).finishWebApp(chooser);
        assertTrue(chooser.isFinishing());
        Shadows.shadowOf(screen).receiveResult(chooser.getIntent(), Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
        FromStart.backToUnfinished();
    }

    /** The text shown right after MSFT is MSFT's last price. */
    private static boolean afterMsft(Activity screen, BaseRegularQuotesFragment<?> page) {
        layOut(screen);
        List<String> texts = FromStart.shownTexts(screen);
        int i = texts.indexOf("MSFT");
        QuotesRow row = page.getCurrentAdapter() != null && !page.getCurrentAdapter().rows().isEmpty() ? page.getCurrentAdapter().rows().get(0) : null;
        String last = row != null && row.quoteRecord() != null ? row.quoteRecord().lastPrice() : null;
        return last != null && i >= 0 && i + 1 < texts.size() && texts.get(i + 1).equals(last);
    }

    private static boolean before(Activity screen, String first, String second) {
        layOut(screen);
        List<String> shown = FromStart.shownTexts(screen);
        int a = shown.indexOf(first);
        int b = shown.indexOf(second);
        return a >= 0 && b >= 0 && a < b;
    }

    /** Waits until the server's cloud storage holds a page line for trader that passes the test. */
    private void stored(String what, java.util.function.Predicate<String> page) throws Exception {
        try {
            FromStart.waitFor(what, () -> server.storedPages("trader").stream().anyMatch(page));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; stored: " + server.storedPages("trader"));
        }
    }

    /** The page's menu (as the title bar's menu icon opens it) -> Edit -> the page editor, its list laid out. */
    private static QuotesPageEditActivity openEditor(RootContainerActivity screen) throws Exception {
        PageConfigDialog menu = new PageConfigDialog(screen, screen.pageConfigProvider());
        menu.show();
        click(find(menu.getWindow().getDecorView(), screen.getString(R.string.EDIT)));
        QuotesPageEditActivity editor = FromStart.open(screen, QuotesPageEditActivity.class);
        layOut(editor);
        return editor;
    }

    /** Back saves (after the confirmation); the editor's result reaches the watchlist screen, which comes back. */
    private static void saveAndReturn(RootContainerActivity screen, QuotesPageEditActivity editor) {
        editor.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(editor.isFinishing());
        Shadows.shadowOf(screen).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        FromStart.backToUnfinished();
    }

    private static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 2000);
    }

    private static View rowShowing(Activity screen, String text) throws Exception {
        return FromStart.waitFor("a row showing " + text, () -> {
            layOut(screen);
            return find(screen.getWindow().getDecorView(), text);
        });
    }

    private static void click(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to click");
        }
        v.performClick();
    }

    /** The shown symbol cell of a quote row showing that symbol; null if none. */
    private static View symbolCell(View view, String symbol) {
        return FromStart.find(view, v -> v.getId() == R.id.SYMBOL && v.isShown() && symbol.contentEquals(((TextView) v).getText()));
    }

    private static View find(View view, String text) {
        return FromStart.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }
}
