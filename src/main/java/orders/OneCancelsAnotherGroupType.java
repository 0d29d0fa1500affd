package orders;

/**
 * What happens to the other orders of a one-cancels-another group when one of them fills: they are
 * cancelled, or their quantity is reduced by the filled amount. "WBlock" groups protect against
 * overfill by blocking; "NonBlock" ones do not.
 */
public enum OneCancelsAnotherGroupType {
    CancelOnFillWBlock(true),
    ReduceOnFillWBlock(false),
    ReduceOnFillNonBlock(false);

    private final boolean m_cancelOnFill;

    OneCancelsAnotherGroupType(boolean cancelOnFill) {
        m_cancelOnFill = cancelOnFill;
    }

    public boolean isCancelOnFill() {
        return m_cancelOnFill;
    }
}
