package legs;

import control.ControlFlags;

/**
 * Showing the legs of combination positions in the portfolio table (the leg row layouts): a
 * feature the server turns on in the login's FEATURES list ("portfolioLegs").
 */
public final class LegsFeature {
    private static final ControlFlags.Flag FLAG = new ControlFlags.Flag("portfolioLegs");

    private LegsFeature() {
    }

    public static boolean isEnabled() {
        return FLAG.isEnabled(false);
    }
}
