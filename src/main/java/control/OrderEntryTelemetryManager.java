package control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.contract.SecType;
import notify.LoggingMessage;

/**
 * Counts how the user fills in orders (which inputs were touched and how, what kind of order
 * was entered, conditions used) and reports each record to the server as a log line (35=LG).
 */
public class OrderEntryTelemetryManager {

    /** How an input was changed. */
    public enum TouchedBy { Keyboard, Spinner, Dropdown, Charttrader }

    /** Which input. */
    public enum InputId { Limit, Size }

    public static final OrderEntryTelemetryManager instance = new OrderEntryTelemetryManager();

    private final List<String> touched = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean active;

    public static OrderEntryTelemetryManager getInstance() {
        return instance;
    }

    /** Starts (true) or ends (false) an order entry; ending clears what was recorded. */
    public void setState(boolean active) {
        this.active = active;
        if (!active) {
            touched.clear();
        }
    }

    public void inputTouched(InputId input, TouchedBy by) {
        if (active) {
            touched.add(input + ":" + by);
        }
    }

    /** Reports an entered order: its security type, whether advanced, whether it carried risk, its side. */
    public void recordOrderEntry(SecType type, boolean advancedOrder, boolean hasRisk, char side) {
        String text = "ORDER_ENTRY secType=" + (type != null ? type.getCode() : "") + " advanced=" + advancedOrder
                + " risk=" + hasRisk + " side=" + side + " inputs=" + touched;
        Control.getInstance().sendMessage(LoggingMessage.create(text, "telemetry", "order_entry", LoggingMessage.Severity.INFO), null);
        touched.clear();
    }

    /** Reports the conditions attached to an order. */
    public void logCondition(String json) {
        Control.getInstance().sendMessage(LoggingMessage.create(json, "telemetry", "conditions", LoggingMessage.Severity.INFO), null);
    }
}
