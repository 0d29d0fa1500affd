/*
 * Drives the app from its start screen to the portfolio page and waits until AAPL and IBM are both
 * among the visible texts. It then taps the header showing the INSTRUMENT string twice, checking
 * the row order after each tap. The helper before lays out the window at a fixed 800 by 2000 size
 * and compares where the two texts sit in the shown-texts list, so order on screen is read as
 * order in that list.
 */
package cylerel.shared.ui.table;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;

/**
 * From the start: demo opens the portfolio (stubs/server/data.txt: DU100001 holds AAPL and IBM); a tap on the
 * instrument column's header sorts the rows by instrument, a second tap the other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class TableSortingFromStartTest extends FromStartServerTest {
    @Test
    public void instrumentHeaderSortsThePortfolioBothWays() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        FromStart.waitFor("AAPL and IBM shown", () -> FromStart.shownTexts(screen).containsAll(List.of("AAPL", "IBM")));
        // The header text is read from resources rather than written out, so the tap follows the
        // current locale's string.
        String header = screen.getString(R.string.INSTRUMENT);
        FromStart.tap(screen, header);
        FromStart.waitFor("AAPL above IBM", () -> before(screen, "AAPL", "IBM"));
        FromStart.tap(screen, header);
        FromStart.waitFor("IBM above AAPL", () -> before(screen, "IBM", "AAPL"));
        // After both taps the header text is still shown, so sorting has not replaced or hidden
        // the header.
        assertTrue(FromStart.shownTexts(screen).contains(header));
    }

    private static boolean before(RootContainerActivity screen, String first, String second) {
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out by hand with exact specs gives the views positions under
        // Robolectric before their texts are collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 2000);
        List<String> shown = FromStart.shownTexts(screen);
        int a = shown.indexOf(first);
        int b = shown.indexOf(second);
        // A missing text gives -1, which the >= 0 checks turn into false, so the surrounding wait
        // keeps polling instead of failing at once.
        return a >= 0 && b >= 0 && a < b;
    }
}
