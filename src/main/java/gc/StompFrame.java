/*
 * Holds one STOMP frame as a command, ordered headers and a body, and converts between the frame
 * and its wire text. parse splits text into those parts, and encode writes them back in the same
 * layout. Headers are copied into the frame, so later changes to the caller's map do not reach it.
 */
package gc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A STOMP frame: command line, "name:value" header lines, an empty line, the body, ended by NUL.
 * The web-socket services exchange these (carried on the broker connection as 35=WS).
 */
public class StompFrame {

    private final String command;
    private final Map<String, String> headers;
    private final String body;

    public StompFrame(String command, Map<String, String> headers, String body) {
        this.command = command;
        // Null headers or a null body become an empty map and "", so encode and toString need no
        // null checks.
        this.headers = headers == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(headers);
        this.body = body == null ? "" : body;
    }

    /** A frame from its text; null when the text has no command line. */
    public static StompFrame parse(String text) {
        if (text == null) {
            return null;
        }
        // Everything from the first NUL on is dropped, so the terminator and anything after it
        // never reach the body.
        int nul = text.indexOf('\0');
        if (nul >= 0) {
            text = text.substring(0, nul);
        }
        // The first blank line separates head from body. Without one, the whole text is head and
        // the body is "".
        int headerEnd = text.indexOf("\n\n");
        String head = headerEnd < 0 ? text : text.substring(0, headerEnd);
        String body = headerEnd < 0 ? "" : text.substring(headerEnd + 2);
        String[] lines = head.split("\n");
        // An empty head still splits into one empty line, so this check catches text with no
        // command, such as "" or "\n\nbody".
        if (lines.length == 0 || lines[0].trim().isEmpty()) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A line without a colon, or one that starts with a colon, is skipped. When a header
            // name repeats, the first value wins. Names and values are kept untrimmed.
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        // Example: "SEND\ndestination:/q\n\nhi\0" gives command SEND, header destination=/q and
        // body "hi".
        return new StompFrame(lines[0].trim(), headers, body);
    }

    public String getCommand() {
        return command;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    public String getBody() {
        return body;
    }

    /** The frame's text. */
    public String encode() {
        StringBuilder b = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        // The blank line and closing NUL match what parse expects, so for values without newlines
        // or NUL, parse reads this text back into the same command, headers and body.
        return b.append('\n').append(body).append('\0').toString();
    }

    @Override
    public String toString() {
        // Only the body's length is shown, for example "SEND{destination=/q} body=2".
        return command + headers + (body.isEmpty() ? "" : " body=" + body.length());
    }
}
