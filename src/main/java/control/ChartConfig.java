package control;

import org.json.JSONObject;

/** The chart settings the server sent, and whether the chart service is connected. */
public class ChartConfig {

    private final JSONObject settings;
    private volatile boolean connected;

    public ChartConfig(JSONObject settings) {
        this.settings = settings;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
