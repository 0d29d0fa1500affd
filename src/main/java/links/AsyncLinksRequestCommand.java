/*
 * Handles pushed LK messages. Each message of the accepted link type has its JSON_DATA object
 * parsed into LinkItems keyed as in the object, in its order, and the map goes to the listener. A
 * JSON failure goes to onFail instead. isFinished turns true after the first delivery unless the
 * command was built persistent.
 */
package links;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * Standing handler for links the server pushes on its own (35=LK without a request): JSON_DATA
 * {"<link key>": {"url", ...}}. type limits it to one link type ("" for all); oneShot drops it
 * after the first delivery.
 */
public class AsyncLinksRequestCommand implements Command {

    public static final String TYPE = "LK";

    private final LinksListener listener;
    private final String linkType;
    private final boolean persistent;
    private volatile boolean delivered;

    public AsyncLinksRequestCommand(LinksListener listener, String linkType, boolean persistent) {
        this.listener = listener;
        // A null type becomes "", which accepts every link type.
        this.linkType = linkType == null ? "" : linkType;
        this.persistent = persistent;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (!TYPE.equals(message.getType())) {
            return;
        }
        String type = AccountFields.TYPE.getString(message);
        // A message without a TYPE field passes even when a type is set. For example, the filter
        // "trade" accepts TYPE "trade" or no TYPE, and drops "RESEARCH".
        if (!linkType.isEmpty() && type != null && !linkType.equals(type)) {
            return;
        }
        String json = AccountFields.JSON_DATA.getString(message);
        Map<String, LinkItem> links = new LinkedHashMap<>();
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String key = it.next();
                JSONObject item = o.optJSONObject(key);
                if (item != null) {
                    // An item without its own key takes its map key; entries whose value is not an
                    // object are skipped.
                    if (!item.has("key")) {
                        item.put("key", key);
                    }
                    links.put(key, LinkItem.fromJson(item));
                }
            }
        } catch (JSONException e) {
            listener.onFail("bad links: " + e.getMessage());
            return;
        }
        // Only a successful parse sets delivered, so after a failed message a non-persistent
        // command keeps waiting for the next push.
        delivered = true;
        listener.onLinks(links);
    }

    @Override
    public void onError(String error) {
        listener.onFail(error);
    }

    @Override
    public boolean isFinished() {
        return !persistent && delivered;
    }
}
