package links;

import org.json.JSONObject;

/**
 * One link of a links reply: its key, the URL to open (or an error), a value and display text,
 * and whether it opens directly (without single sign-on).
 */
public class LinkItem {

    private final String linkKey;
    private final String url;
    private final String value;
    private final String text;
    private final String error;
    private final boolean direct;
    private String subType;

    public LinkItem(String linkKey, String url, String value, String text, String error, boolean direct) {
        this.linkKey = linkKey;
        this.url = url;
        this.value = value;
        this.text = text;
        this.error = error;
        this.direct = direct;
    }

    /** A link from its reply object: {"key","url","value","text","error","direct","subType"}. */
    public static LinkItem fromJson(JSONObject o) {
        LinkItem item = new LinkItem(o.optString("key", null), o.optString("url", null), o.optString("value", null),
                o.optString("text", null), o.optString("error", null), o.optBoolean("direct", false));
        item.subType = o.optString("subType", null);
        return item;
    }

    /** The link type (links.LinkType) the links of this group belong to, when the server names one. */
    public String subType() {
        return subType;
    }

    public boolean hasSubType() {
        return subType != null && !subType.isEmpty();
    }

    public String linkKey() {
        return linkKey;
    }

    public String getUrl() {
        return url;
    }

    public String url() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getError() {
        return error;
    }

    public boolean isDirect() {
        return direct;
    }

    @Override
    public String toString() {
        return linkKey + "=" + url;
    }
}
