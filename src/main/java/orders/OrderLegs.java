package orders;

/**
 * The legs of an open order as the server gave them (the raw legs text), with the order's key
 * (its first tag) and reference, written back unchanged when the order is sent again.
 */
public class OrderLegs {
    private final String m_legs;
    private final String m_tag;
    private final String m_reference;

    public OrderLegs(String legs) {
        this(legs, null, null);
    }

    public OrderLegs(String legs, String tag, String reference) {
        m_legs = legs;
        m_tag = tag;
        m_reference = reference;
    }

    public String getLegs() {
        return m_legs;
    }

    public String getTag() {
        return m_tag;
    }

    public String getReference() {
        return m_reference;
    }
}
