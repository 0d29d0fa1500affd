/*
 * Turns a JSON annotation reply into ComplianceAnnotationData for the callback, or sends an error
 * text to onFailure. onResponse first checks for an "error" key, then reads the string fields
 * through text() and the two arrays through the row readers, in the constructor's argument order.
 * Errors found in the reply and errors reported through onError both end at callback.onFailure.
 */
package compliance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import handlers.BaseHandler;
import messages.AccountMessage;
import z9.ComplianceAnnotationData;
import z9.ComplianceDetailItem;
import z9.ComplianceItem;

/**
 * Reads the reply of an annotation request (AnnotationRequestFactory) into ComplianceAnnotationData
 * (its JSON keys are the data's property names; tableItems rows are {title, subtitle}, timelineItems
 * rows {header, value}) and hands it to the callback. A reply with an "error" text is a failure.
 */
public class AnnotationResponseHandler extends BaseHandler {

    private final AnnotationCallback callback;

    public AnnotationResponseHandler(AnnotationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // With a null default, a missing key gives null, so a reply without "error" goes on to be
        // read as data.
        String error = response.optString("error", null);
        if (error != null) {
            onError(error);
            return;
        }
        callback.onSuccess(new ComplianceAnnotationData(
                text(response, "title"),
                text(response, "topDescription"),
                text(response, "tableTitle"),
                tableItems(response.optJSONArray("tableItems")),
                text(response, "bottomDescTitle"),
                text(response, "bottomDesc"),
                text(response, "learnMoreLink"),
                text(response, "learnMoreTitle"),
                text(response, "timelineTitle"),
                timelineItems(response.optJSONArray("timelineItems"))));
    }

    @Override
    public void onError(String error) {
        callback.onFailure(error);
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for both an absent key and a JSON null, so both come back as Java null
        // rather than as text.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static List<ComplianceItem> tableItems(JSONArray rows) {
        // A missing or non-array value gives null, not an empty list; an empty array gives an
        // empty list.
        if (rows == null) {
            return null;
        }
        List<ComplianceItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (row != null) {
                items.add(new ComplianceItem(text(row, "title"), text(row, "subtitle")));
            }
        }
        return items;
    }

    private static List<ComplianceDetailItem> timelineItems(JSONArray rows) {
        if (rows == null) {
            return null;
        }
        List<ComplianceDetailItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows are skipped in the same way as in tableItems, and each row's header and value
            // become one detail item.
            if (row != null) {
                items.add(new ComplianceDetailItem(text(row, "header"), text(row, "value")));
            }
        }
        return items;
    }
}
