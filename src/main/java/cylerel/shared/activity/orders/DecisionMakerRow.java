package cylerel.shared.activity.orders;

/**
 * The decision-maker entry of the order entry drop-downs: a fake row that opens the decision maker
 * choice instead of selecting a value. KEY is the row's key; its description is the row's display string.
 */
final class DecisionMakerRow {
    static final DecisionMakerRow KEY = new DecisionMakerRow("DECISION_MAKER");

    private final String m_description;

    private DecisionMakerRow(String description) {
        m_description = description;
    }

    String getDescription() {
        return m_description;
    }
}
