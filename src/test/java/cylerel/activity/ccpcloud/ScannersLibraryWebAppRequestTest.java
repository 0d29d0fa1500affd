/*
 * Populates an empty JSON message through ScannersLibraryWebAppRequest for a given tab and mode,
 * then checks the tab name and the optional "SC" marker inside the "WL" object the request adds.
 */
package cylerel.activity.ccpcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr.LibraryTab;

/** The cloud library request names the tab, and what it lists unless it lists both. */
public class ScannersLibraryWebAppRequestTest {

    /**
     * Returns only the "WL" object; org.json's getJSONObject throws if populate added none, so the
     * test fails there.
     */
    private static JSONObject libraryPart(LibraryTab tab, WatchlistLibraryWebAppSubscription.WebAppMode mode) throws Exception {
        JSONObject message = new JSONObject();
        new ScannersLibraryWebAppRequest(tab, mode).populate(message);
        return message.getJSONObject("WL");
    }

    @Test
    public void tabAndListedKind() throws Exception {
        JSONObject scanners = libraryPart(LibraryTab.SYSTEM, WatchlistLibraryWebAppSubscription.WebAppMode.SCANNERS);
        assertEquals("SYSTEM", scanners.getString("TAB"));
        assertEquals("SC", scanners.getString("SC"));

        // A null tab is written as "USER", and DUAL mode adds no "SC" key.
        JSONObject both = libraryPart(null, WatchlistLibraryWebAppSubscription.WebAppMode.DUAL);
        assertEquals("USER", both.getString("TAB"));
        assertFalse(both.has("SC"));
    }
}
