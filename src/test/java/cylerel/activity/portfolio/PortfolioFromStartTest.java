package cylerel.activity.portfolio;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.broker.AppServices;
import app.login.FromStart;
import cylerel.activity.main.RootContainerActivity;
import stubs.broker.StubBrokerServer;

/** From the start: demo logs in and opens the portfolio, which lists the positions the server holds for DU100001. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioFromStartTest {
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
    public void portfolioListsTheServersPositions() throws Exception {
        RootContainerActivity screen = FromStart.openPage(FromStart.mainScreen(), AppServices.getRouter().portfolioFragment());
        FromStart.waitForText(screen, "AAPL");
        FromStart.waitForText(screen, "IBM");
        List<String> shown = FromStart.shownTexts(screen);
        // stubs/server/data.txt: position DU100001 265598 100 / 8314 -20; the quantity follows the symbol in its row
        assertEquals(shown.toString(), "100", shown.get(shown.indexOf("AAPL") + 1));
        assertEquals(shown.toString(), "-20", shown.get(shown.indexOf("IBM") + 1));
    }
}
