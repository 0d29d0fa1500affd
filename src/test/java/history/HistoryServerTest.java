/*
 * Starts a broker server and logs in as demo before each test, and stops the server after each
 * one. The tests ask TimeSeriesManager for chart history and check the bars it delivers. fetch
 * subscribes with a listener that stores either the tick series or the error message in one
 * AtomicReference, waits with ServerSession.await until it is set, and fails the test if a message
 * arrived. The tests cover bar spacing and continuity, a second subscriber with another bar count
 * changing what the first receives, how a period is split into bars, and the error for an unknown
 * contract.
 */
package history;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contract.ConidExchange;
import app.login.ServerSession;
import chart.ChartType;
import chartdata.TimeSeriesKey;
import stubs.broker.StubBrokerServer;
import timeseries.PriceBar;
import timeseries.TickSeries;

/** Chart history (35=HD) through TimeSeriesManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryServerTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.login("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    private static TickSeries fetch(TimeSeriesKey key, int size) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // Data and errors go into the same reference, so whichever comes first ends the wait, and
        // if it was an error its text appears in the assertion message.
        TimeSeriesManager.getInstance().subscribe(key, size, SourceWidget.QUOTE_DETAILS, new TimeSeriesListener() {
            @Override
            public void onChartData(TimeSeriesKey k, TimeSeriesData data) {
                result.set(data.tickSeries());
            }

            @Override
            public void onTimeSeriesError(TimeSeriesKey k, TimeSeriesKey newKey, String message) {
                result.set(message);
            }
        });
        await(() -> result.get() != null);
        assertTrue("history: " + result.get(), result.get() instanceof TickSeries);
        return (TickSeries) result.get();
    }

    @Test
    public void barSizeAndCountComeFromTheRequestAndBarsAreConsistent() throws Exception {
        TimeSeriesKey key = new TimeSeriesKey(new ConidExchange("265598@NASDAQ"), "AAPL", null, "5min", ChartType.CANDLE,
                null, null, null, false, null, TimeSeriesPan.NONE);
        TickSeries series = fetch(key, 50);

        assertEquals(50, series.size());
        assertEquals(100, series.factor());
        // Each bar's high must be at least, and its low at most, both its open and close.
        // Consecutive bars must be 300000 ms, that is 5 minutes, apart, and each open must equal
        // the previous close, so the series has no gaps or jumps.
        for (int i = 0; i < series.size(); i++) {
            PriceBar b = series.tick(i);
            assertTrue(b.high() >= Math.max(b.open(), b.close()) && b.low() <= Math.min(b.open(), b.close()));
            if (i > 0) {
                assertEquals(300000L, b.time() - series.tick(i - 1).time());
                assertEquals(series.tick(i - 1).close(), b.open());
            }
        }
        // startTime gives the time of the first bar.
        assertEquals(series.tick(0).time(), series.startTime().time());
    }

    @Test
    public void aChartKeepsGettingItsKeyWhenAnotherAsksItWithOtherBars() throws Exception {
        TimeSeriesKey key = new TimeSeriesKey(new ConidExchange("8314@NYSE"), "IBM", null, "5min", ChartType.CANDLE,
                null, null, null, false, null, TimeSeriesPan.NONE);
        AtomicReference<TickSeries> first = new AtomicReference<>();
        // This subscriber handles only data, with no error handler, and writes into first on every
        // delivery, so a later series for the same key overwrites the earlier one.
        TimeSeriesManager.getInstance().subscribe(key, 50, SourceWidget.QUOTE_DETAILS, new TimeSeriesListener() {
            @Override
            public void onChartData(TimeSeriesKey k, TimeSeriesData data) {
                first.set(data.tickSeries());
            }
        });
        await(() -> first.get() != null);
        assertEquals(50, first.get().size());

        // A second request on the same key for 30 bars gets 30, and the first subscriber then also
        // receives a 30-bar series. Subscribers of one key share its latest series rather than
        // each keeping its own bar count.
        assertEquals(30, fetch(key, 30).size());
        await(() -> first.get().size() == 30);
        assertEquals(30, first.get().size());
    }

    @Test
    public void aPeriodIsSplitIntoAtMostTheAskedBarsAndAnUnknownContractFails() throws Exception {
        TimeSeriesKey day = new TimeSeriesKey(new ConidExchange("8314@NYSE"), "IBM", "1d", null, ChartType.LINE,
                null, null, null, false, null, TimeSeriesPan.NONE);
        TickSeries series = fetch(day, 100);
        // A one-day period in 15-minute bars is 24 × 4 = 96 bars, which fits within the 100 asked
        // for. The 900000 ms step between bars is 15 minutes.
        assertEquals(96, series.size()); // 1 day of 15 min bars
        assertEquals(900000L, series.tick(1).time() - series.tick(0).time());

        AtomicReference<String> error = new AtomicReference<>();
        TimeSeriesKey unknown = new TimeSeriesKey(new ConidExchange("1@SMART"), "X", "1d", null, ChartType.LINE,
                null, null, null, false, null, TimeSeriesPan.NONE);
        // A null source widget is passed here. The error text for conid 1 must contain "No such
        // contract".
        TimeSeriesManager.getInstance().subscribe(unknown, 10, null, new TimeSeriesListener() {
            @Override
            public void onTimeSeriesError(TimeSeriesKey k, TimeSeriesKey newKey, String message) {
                error.set(message);
            }
        });
        await(() -> error.get() != null);
        assertNotNull(error.get());
        assertTrue(error.get(), error.get().contains("No such contract"));
    }
}
