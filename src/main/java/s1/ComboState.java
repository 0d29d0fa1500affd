package s1;

/** What the legs picked in the option chain make: nothing yet, one contract, or a combo of several. */
public enum ComboState {
    NO_LEGS,
    SINGLE_LEG,
    COMBO;

    public static ComboState of(int legCount) {
        return legCount == 0 ? NO_LEGS : legCount == 1 ? SINGLE_LEG : COMBO;
    }
}
