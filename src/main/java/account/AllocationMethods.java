package account;

/** How an advisor's order is split over the accounts of an allocation; the key is sent in ALLOCATION_METHOD. */
public enum AllocationMethods {
    EqualQuantity('E', "Equal quantity"),
    NetLiq('N', "Net liquidation"),
    AvailableEquity('A', "Available equity"),
    PctChange('P', "Percent change"),
    INVALID('?', "");

    private final char key;
    private final String displayValue;

    AllocationMethods(char key, String displayValue) {
        this.key = key;
        this.displayValue = displayValue;
    }

    public char getKey() {
        return key;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /** The method of a key; INVALID when none matches. */
    public static AllocationMethods findByKey(char key) {
        for (AllocationMethods m : values()) {
            if (m.key == key && m != INVALID) {
                return m;
            }
        }
        return INVALID;
    }

    /** The method of a name or one-character key; INVALID when none matches. */
    public static AllocationMethods findByString(String s) {
        if (s == null || s.isEmpty()) {
            return INVALID;
        }
        for (AllocationMethods m : values()) {
            if (m.name().equalsIgnoreCase(s) || m.displayValue.equalsIgnoreCase(s)) {
                return m;
            }
        }
        return s.length() == 1 ? findByKey(s.charAt(0)) : INVALID;
    }
}
