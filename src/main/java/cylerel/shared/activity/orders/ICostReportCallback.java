/*
 * Receives cost report outcomes as JSON with an error code and message, or as plain text messages.
 */
package cylerel.shared.activity.orders;

import org.json.JSONObject;

/**
 * Callback for cost report results.
 */
public interface ICostReportCallback {

    public void onResult(JSONObject jResult, String errorCode, String errorMsg);
    public void onMessage(String msg);

    public enum CostReportType {
         GET,
         SAVE;
    }
}
