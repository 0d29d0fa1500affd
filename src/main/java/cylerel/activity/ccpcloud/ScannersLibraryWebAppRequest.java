/*
 * Builds the web command that asks for a library tab. The payload nests a "WL" object holding the
 * tab and, unless the mode is DUAL, the mode's communication name.
 */
package cylerel.activity.ccpcloud;

import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

import org.json.JSONException;
import org.json.JSONObject;

import webdrv.WebCommand;

public class ScannersLibraryWebAppRequest extends WebCommand
{
    public final WatchlistToCcpStorageMgr.LibraryTab tab;
    public final WatchlistLibraryWebAppSubscription.WebAppMode mode;

    public ScannersLibraryWebAppRequest(WatchlistToCcpStorageMgr.LibraryTab tab, WatchlistLibraryWebAppSubscription.WebAppMode mode) {
        super("1", null);
        this.tab = tab;
        this.mode = mode;
    }

    @Override public void populate(JSONObject fatMessage) throws JSONException {
        JSONObject webMessage = new JSONObject();
        fatMessage.put("WL", webMessage);

        // Any tab other than SYSTEM, including null, is sent as "USER".
        webMessage.put("TAB", tab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM ? "SYSTEM" : "USER");

        // DUAL mode sends no "SC" entry.
        if (mode != WatchlistLibraryWebAppSubscription.WebAppMode.DUAL) {
            webMessage.put("SC", mode.communicationName());
        }
    }

}
