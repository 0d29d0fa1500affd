package messages;

import java.util.ArrayList;
import java.util.List;

import fields.AccountFields;

/** Reads the "tag=value<SOH>" text of a message. */
public final class MessageParser {

    private MessageParser() {
    }

    /** All fields of a payload; a part without '=' or with a non-numeric tag is skipped. */
    public static AccountMessageBody parse(String payload) {
        AccountMessageBody body = new AccountMessageBody();
        if (payload == null) {
            return body;
        }
        body.setRaw(payload);
        int start = 0;
        int len = payload.length();
        while (start < len) {
            int end = payload.indexOf(AccountFields.SOH, start);
            if (end < 0) {
                end = len;
            }
            int eq = payload.indexOf('=', start);
            if (eq > start && eq < end) {
                try {
                    body.add(Integer.parseInt(payload.substring(start, eq).trim()), payload.substring(eq + 1, end));
                } catch (NumberFormatException e) {
                    // not a field
                }
            }
            start = end + 1;
        }
        return body;
    }

    public static AccountMessageBody parseBody(String payload) {
        return parse(payload);
    }

    /** The values of one tag in a payload (empty when none). */
    public static List<String> findValues(int tag, String payload) {
        List<String> v = parse(payload).getValues(tag);
        return v == null ? new ArrayList<String>() : v;
    }

    /** The entries of a received body (see splitEntries), as an ItemList of AccountMessageBody. */
    public static utils.ItemList split(int tag, AccountMessageBody body) {
        utils.ItemList list = new utils.ItemList();
        if (body != null) {
            list.addAll(splitEntries(tag, body.getRaw()));
        }
        return list;
    }

    /**
     * Splits a payload into entries, each starting at an occurrence of the tag (fields before the
     * first occurrence are dropped). Each entry keeps its own fields.
     */
    public static List<AccountMessageBody> splitEntries(int tag, String payload) {
        List<AccountMessageBody> out = new ArrayList<>();
        if (payload == null) {
            return out;
        }
        AccountMessageBody current = null;
        for (String part : payload.split(String.valueOf(AccountFields.SOH))) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            int t;
            try {
                t = Integer.parseInt(part.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (t == tag) {
                current = new AccountMessageBody();
                out.add(current);
            }
            if (current != null) {
                current.add(t, part.substring(eq + 1));
            }
        }
        return out;
    }
}
