package control;

/**
 * How current a record's market data is, as the first letter of its market data availability
 * (Record.marketDataAvailability()): R real-time, D delayed, Z frozen, N none (the convention
 * BaseUIUtil.getQuoteLevel reads).
 */
public enum MarketDataAvailability {
    REALTIME('R'),
    DELAYED('D'),
    FROZEN('Z'),
    NONE('N');

    private final char m_code;

    MarketDataAvailability(char code) {
        m_code = code;
    }

    /** The availability text starts with this level's letter. */
    public boolean matches(String availability) {
        return availability != null && !availability.trim().isEmpty() && Character.toUpperCase(availability.trim().charAt(0)) == m_code;
    }

    /**
     * The streamed data is not complete real-time data (delayed, frozen or none), so the order
     * ticket asks for a snapshot of the record (VDR).
     */
    public static boolean isIncompleteWithVdr(String availability) {
        return availability != null && !availability.trim().isEmpty() && !REALTIME.matches(availability);
    }
}
