package alerts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An alert as the alert editor opens it (intent extra "cylerel.activity.alerts.AlertData"): its
 * name and message, its conditions, whether it is active, its expiry (null: none) and whether it
 * repeats.
 */
public class AlertData implements Serializable {
    private final String m_name;
    private final String m_message;
    private final ArrayList<AlertCondition> m_conditions;
    private final boolean m_active;
    private final String m_expiry;
    private final boolean m_repeatable;

    public AlertData(String name, String message, List<AlertCondition> conditions, boolean active, String expiry, boolean repeatable) {
        m_name = name;
        m_message = message;
        m_conditions = conditions == null ? new ArrayList<AlertCondition>() : new ArrayList<AlertCondition>(conditions);
        m_active = active;
        m_expiry = expiry;
        m_repeatable = repeatable;
    }

    @Override
    public String toString() {
        return "AlertData[" + m_name + " conditions=" + m_conditions + " active=" + m_active + " repeatable=" + m_repeatable
                + (m_expiry != null ? " expiry=" + m_expiry : "") + (m_message != null && !m_message.isEmpty() ? " message=" + m_message : "") + "]";
    }
}
