/*
 * Exercises the watchlist cloud storage against a broker server that each test starts and logs
 * into before it runs and stops afterwards. Pages are written through WatchlistToCcpStorageMgr's
 * export and delete. They are read back with a raw "get" storage request, whose "pages" text
 * PersistentWatchlist.parse turns back into pages. The main test checks that kind and name
 * together identify a page, that a later export replaces the matching page, and that a delete
 * removes it. A second test checks that the cloud URL scheme follows the SSL setting.
 */
package cylerel.shared.ccpcloud;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import ccpcloud.WatchlistStorageHandler;
import ccpcloud.WatchlistStorageMessage;
import conid.ConidKey;
import control.Control;
import cylerel.shared.activity.quotes.QuotePageType;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.PersistentWatchlist;
import stubs.broker.StubBrokerServer;

/** Watchlists saved to and read from the cloud (35=WB, 35=WL) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistCloudServerTest {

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

    /**
     * Sends a "get" request and waits for its answer. A missing "pages" field gives an empty
     * string and an error gives "error …" text. Either way the reference becomes non-null, so the
     * wait always ends and parse receives that text.
     */
    private static List<PersistentWatchlist> stored() throws Exception {
        AtomicReference<String> pages = new AtomicReference<>();
        Control.getInstance().sendWatchlistStorage(new WatchlistStorageMessage(new JSONObject().put("op", "get")),
                new WatchlistStorageHandler.Callback() {
                    @Override
                    public void onResult(JSONObject result) {
                        pages.set(result.optString("pages", ""));
                    }

                    @Override
                    public void onError(String error) {
                        pages.set("error " + error);
                    }
                });
        // The reply comes through the callback, so this polls until one of its two methods has set
        // the reference.
        await(() -> pages.get() != null);
        List<PersistentWatchlist> out = new ArrayList<>();
        // parse returns untyped items, hence the cast for each page.
        for (Object page : PersistentWatchlist.parse(pages.get())) {
            out.add((PersistentWatchlist) page);
        }
        return out;
    }

    /**
     * Builds a page from conidEx strings. Passing no ids gives a page with no quotes, which is
     * enough to name a page for deletion.
     */
    private static PersistentWatchlist page(String name, QuotePageType type, String... conidExs) {
        List<ConidKey> keys = new ArrayList<>();
        for (String c : conidExs) {
            keys.add(new ConidKey(c));
        }
        return new PersistentWatchlist(name, type, keys);
    }

    @Test
    public void savedPagesReplaceByKindAndNameAndDeletedOnesAreGone() throws Exception {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // Each export sets ok to true or false. The test sets it back to null before the next
        // export, so the await waits for the new answer and not the old one.
        WatchlistToCcpStorageMgr.ResultCallback callback = new WatchlistToCcpStorageMgr.ResultCallback() {
            @Override public void onSuccess() { ok.set(true); }
            @Override public void onFailure() { ok.set(false); }
        };
        // Two pages share the name "Tech, big" but differ in kind, so both must be kept. The comma
        // in the name has to survive storage.
        WatchlistToCcpStorageMgr.exportWatchlists(List.of(page("Tech, big", QuotePageType.WATCHLIST, "265598@NASDAQ"),
                page("Tech, big", QuotePageType.SCANNER, "8314@NYSE"), page("Cars", QuotePageType.WATCHLIST, "76792991@NASDAQ")), callback);
        await(() -> ok.get() != null);
        assertEquals(true, ok.get());

        ok.set(null);
        // Re-exports only the WATCHLIST "Tech, big" with a second quote. This must replace that
        // page alone and leave the SCANNER page untouched.
        WatchlistToCcpStorageMgr.exportWatchlists(List.of(page("Tech, big", QuotePageType.WATCHLIST, "265598@NASDAQ", "272093@NASDAQ")), callback);
        await(() -> ok.get() != null);
        // Delete takes no callback, so the test waits until hasUnsavedChanges clears before it
        // reads back.
        WatchlistToCcpStorageMgr.deleteWatchlists(List.of(page("Cars", QuotePageType.WATCHLIST)));
        await(() -> !WatchlistToCcpStorageMgr.hasUnsavedChanges);

        List<PersistentWatchlist> pages = stored();
        // Two pages remain: the replaced watchlist with its two quotes, then the scanner page.
        // "Cars" has been deleted.
        assertEquals(2, pages.size());
        assertEquals("Tech, big", pages.get(0).getName());
        assertEquals(QuotePageType.WATCHLIST, pages.get(0).getPageType());
        assertEquals(2, pages.get(0).quotes().size());
        assertEquals(QuotePageType.SCANNER, pages.get(1).getPageType());
    }

    /** The session's cloud files travel as the SSL setting says: plain to the stand-in, https once SSL is on. */
    @Test
    public void cloudFilesGoOverHttpsWhenSslIsOn() throws Exception {
        utils.JsonUtils cloud = utils.JsonUtils.create(null, "127.0.0.1", "demo", null, false);
        // Without SSL the URL is plain http, built from the host and the user with "/cloud/" and
        // the file name.
        assertEquals("http://127.0.0.1/cloud/demo/f", cloud.urlFor("f"));
        // This changes the shared config. The same cloud object then returns https, so urlFor
        // reads the setting on each call.
        PersistentConfig.instance.setUseSsl(true);
        assertEquals("https://127.0.0.1/cloud/demo/f", cloud.urlFor("f"));
    }
}
