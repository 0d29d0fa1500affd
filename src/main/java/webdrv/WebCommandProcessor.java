package webdrv;

import org.json.JSONObject;

/**
 * Handles the commands a web app sends to its screen; returns the reply to send back, or null.
 */
public interface WebCommandProcessor {
    String processCommand(String action, JSONObject data);
}
