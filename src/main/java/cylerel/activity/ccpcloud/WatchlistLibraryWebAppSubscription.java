package cylerel.activity.ccpcloud;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import control.Control;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;

import scanner.ScanParams;
import scanner.ScanResponse;
import scanner.ScanSnapshotCallback;

import webdrv.WebCommand;
import webdrv.WebDrivenCommand;

/**
 * The watchlist (and scanner) library kept in the cloud storage, shown by a web-driven web app:
 * the library request names the tab (user's or system) and what the library lists. A scan the web
 * app asks for runs on the server; its contracts go back to the web app, and a one-time run opens
 * them (createScannerAction).
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription {

    /** What the library lists; communicationName() is its code in the library request (SC). */
    public enum WebAppMode {
        WATCHLISTS("WL"),
        SCANNERS("SC"),
        DUAL("DUAL");

        private final String m_name;

        WebAppMode(String name) {
            m_name = name;
        }

        public String communicationName() {
            return m_name;
        }
    }

    /** Where the library was opened from. */
    public enum ScreenOpenMode {
        DEFAULT,
        FROM_CONFIGURATION
    }

    public WatchlistToCcpStorageMgr.LibraryTab libraryTab = WatchlistToCcpStorageMgr.LibraryTab.USER;
    public ScreenOpenMode openMode = ScreenOpenMode.DEFAULT;
    /** Set while the screen goes away: messages are not shown then. */
    public boolean detaching;

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public WebCommand createWebAppRequest() {
        return new ScannersLibraryWebAppRequest(libraryTab, WebAppMode.WATCHLISTS);
    }

    @Override
    public WebCommand createWebCommand() {
        return createWebAppRequest();
    }

    /** The library's page, on the server's web-app address. */
    @Override
    public String getPageUrl() {
        return "library.html";
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.LIBRARY;
    }

    /** The page's scans run here: {"action": "run_scanner", "data": {"id", "json", "subscribe", "snapshot"}}. */
    @Override
    public List<String> getSupportedActions() {
        List<String> actions = super.getSupportedActions();
        actions.add("run_scanner");
        return actions;
    }

    @Override
    public void onMessageFromWebApp(String action, JSONObject data) {
        if ("run_scanner".equals(action) && data != null) {
            sendScannerRequest(data.optString("id"), data.optString("json", null), data.optBoolean("subscribe"),
                    data.optString("snapshot", null));
        }
    }

    /** Back goes back inside the web app while it can, else the web app finishes. */
    public void onBackPressed(BaseActivity activity) {
        if (isBackEnabled()) {
            navigateBack();
        } else {
            finishWebApp(activity);
        }
    }

    /** The screen left: the web app is released. */
    public void onDetachReset() {
        releaseWebApp();
    }

    /** What opens the contracts of a one-time scan; the watchlist library opens none. */
    public ActionState createScannerAction(ScanResponse result) {
        return null;
    }

    /** A scan the web app asks for: json is its definition unless a snapshot definition is given. */
    public void sendScannerRequest(String id, String json, boolean subscribe, String snapshot) {
        submitScannerRequest(id, subscribe, snapshot != null ? snapshot : json);
    }

    /**
     * Runs the scan (definition {"scanCode", "instrument", "location", "filters"}); its contracts
     * go to the web app as {"action": "scanner", "data": {"id", "results"}}, and a one-time run
     * (not subscribe) also opens them.
     */
    public void submitScannerRequest(final String id, final boolean subscribe, String definition) {
        final ScanParams params;
        try {
            JSONObject d = new JSONObject(definition != null ? definition : "");
            params = new ScanParams(d.optString("scanCode", null), d.optString("instrument", null),
                    d.optString("location", null), d.optJSONObject("filters"));
        } catch (JSONException e) {
            logger().err(".submitScannerRequest " + id + ": bad scan definition " + definition);
            return;
        }
        Control.getInstance().requestSnapshotForScan(params, new ScanSnapshotCallback() {
            @Override
            public void onError(String[] errors) {
                showMessage(errors != null && errors.length > 0 ? errors[0] : "scanner error", false);
            }

            @Override
            public void onResult(List<String> results) {
                onScanResults(id, subscribe, params, results);
            }
        });
    }

    private void onScanResults(String id, boolean subscribe, ScanParams params, List<String> results) {
        try {
            JSONArray list = new JSONArray(results);
            sendToWebApp(createMessage("scanner").put("data", new JSONObject().put("id", id).put("results", list)));
            if (!subscribe) {
                ActionState action = createScannerAction(new ScanResponse(new JSONObject()
                        .putOpt("instrument", params.getInstrument()).putOpt("location", params.getLocation())
                        .put("results", list)));
                if (action != null) {
                    action.startAction();
                }
            }
        } catch (JSONException e) {
            logger().err(".onScanResults " + id, e);
        }
    }

    /** Shows the message on the screen (not while it goes away); finish: the screen closes after it. */
    public void showMessage(String message, final boolean finish) {
        if (detaching) {
            return;
        }
        new MessageState().showMessageWithAction(message, finish ? () -> {
            if (activity() != null) {
                activity().finish();
            }
        } : EMPTY_ACTION);
    }
}
