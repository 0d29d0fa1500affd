/*
 * Builds a STOMP frame from a command, an ordered header map and an optional body; the nested
 * subclasses preset the headers of CONNECT, SUBSCRIBE and UNSUBSCRIBE. toFrame hands these parts
 * to StompFrame, and encode gives the text that WebSocketConnection sends in the STOMP_FRAME
 * field.
 */
package ws;

import java.util.LinkedHashMap;
import java.util.Map;

import gc.StompFrame;

/** A STOMP frame a web-socket service sends. */
public class StompRequest {

    private final String command;
    /**
     * Insertion-ordered, so headers keep the order they were first set in; setting a name again
     * replaces its value in place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final String body;
    /**
     * Kept apart from the headers: SubscribeRequest and UnsubscribeRequest also copy it into the
     * "id" header, while ConnectRequest leaves it null.
     */
    private final String requestId;

    public StompRequest(String command, String requestId, String body) {
        this.command = command;
        this.requestId = requestId;
        this.body = body;
    }

    /** Opens a service's session: CONNECT with the service's name. */
    public static class ConnectRequest extends StompRequest {
        public ConnectRequest(String serviceName) {
            super("CONNECT", null, null);
            setHeader("accept-version", "1.2");
            setHeader("service", serviceName);
        }
    }

    /** Subscribes to a topic: SUBSCRIBE with id (the request id), destination and a body. */
    public static class SubscribeRequest extends StompRequest {
        public SubscribeRequest(String requestId, String topic, String content) {
            super("SUBSCRIBE", requestId, content);
            setHeader("id", requestId);
            setHeader("destination", topic);
        }
    }

    /** Ends a subscription by its id. */
    public static class UnsubscribeRequest extends StompRequest {
        public UnsubscribeRequest(String requestId) {
            super("UNSUBSCRIBE", requestId, null);
            setHeader("id", requestId);
        }
    }

    /**
     * Final because subclass constructors call it; a null value removes the header, so an absent
     * value never reaches the frame.
     */
    public final void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getCommand() {
        return command;
    }

    public String getRequestId() {
        return requestId;
    }

    public StompFrame toFrame() {
        return new StompFrame(command, headers, body);
    }

    public String encode() {
        return toFrame().encode();
    }

    @Override
    public String toString() {
        return command + headers;
    }
}
