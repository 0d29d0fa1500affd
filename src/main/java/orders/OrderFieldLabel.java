package orders;

/**
 * The label the order rules give a ticket field (e.g. "Shares" or "Contracts" for the quantity),
 * shown instead of the field's own label.
 */
public class OrderFieldLabel {
    private final String m_text;

    public OrderFieldLabel(String text) {
        m_text = text;
    }

    public String getText() {
        return m_text;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
