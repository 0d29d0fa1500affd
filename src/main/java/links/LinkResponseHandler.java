/*
 * Turns an LK reply object into a map from link type to its LinkItems and hands it to the
 * callback; errors go to the callback's onError. parse is static and public, so it works on any
 * reply object without a handler.
 */
package links;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/**
 * Reply of a link request (35=LK): JSON_DATA {"<link type>": [{"key","url",..}, ..]} (a single
 * object counts as a list of one; a link without "key" takes its type as key), handed to the callback.
 */
public class LinkResponseHandler extends BaseHandler {
    private final LinksCallback callback;

    public LinkResponseHandler(LinksCallback callback) {
        this.callback = callback;
    }

    public static Map<String, List<LinkItem>> parse(JSONObject response) {
        // A ConcurrentHashMap keeps no order, so, unlike the pushed-links path, the result does
        // not follow the reply's order of types.
        Map<String, List<LinkItem>> links = new ConcurrentHashMap<>();
        for (Iterator<String> it = response.keys(); it.hasNext();) {
            String key = it.next();
            JSONArray array = response.optJSONArray(key);
            // For example, {"trade": {"url":"u"}} yields "trade" with one item, {"trade": "x"} is
            // skipped, and {"trade": []} yields "trade" with an empty list.
            if (array == null) {
                JSONObject single = response.optJSONObject(key);
                if (single == null) {
                    continue;
                }
                array = new JSONArray().put(single);
            }
            List<LinkItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // For {"trade":[{"url":"u"}]} the item's linkKey becomes "trade"; an item that
                // names its own key keeps it.
                if (!o.has("key")) {
                    try {
                        o.put("key", key);
                    } catch (JSONException e) {
                        // A failed put drops only that item; the rest of the type's list is still
                        // parsed.
                        continue;
                    }
                }
                items.add(LinkItem.fromJson(o));
            }
            links.put(key, items);
        }
        return links;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        callback.onLinks(parse(response));
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
