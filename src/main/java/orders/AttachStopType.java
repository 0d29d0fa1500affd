package orders;

/**
 * The order type of an attached stop-loss order when no stop preset names one.
 */
public enum AttachStopType {
    STOP(OrderTypeToken.STOP);

    private final OrderTypeToken m_token;

    AttachStopType(OrderTypeToken token) {
        m_token = token;
    }

    public OrderTypeToken orderTypeToken() {
        return m_token;
    }
}
