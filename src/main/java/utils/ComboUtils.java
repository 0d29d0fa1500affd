package utils;

/** Texts of combo (multi-leg) contracts. */
public final class ComboUtils {
    private ComboUtils() {
    }

    /**
     * A combo's legs description ("<br>"-separated legs, space-separated tokens, each leg with its
     * Buy/Sell action) as seen from the order's side: selling the combo reverses every leg's
     * action, buying keeps them.
     */
    public static String adjustLegsDescription(String legsDescription, char side) {
        if (legsDescription == null || side != 'S') {
            return legsDescription;
        }
        String[] legs = legsDescription.split("<br>", -1);
        StringBuilder out = new StringBuilder(legsDescription.length());
        for (int l = 0; l < legs.length; l++) {
            if (l > 0) {
                out.append("<br>");
            }
            String[] tokens = legs[l].split(" ", -1);
            for (int t = 0; t < tokens.length; t++) {
                if (t > 0) {
                    out.append(' ');
                }
                out.append(reverse(tokens[t]));
            }
        }
        return out.toString();
    }

    private static String reverse(String token) {
        if ("Buy".equalsIgnoreCase(token)) {
            return "Sell";
        }
        if ("Sell".equalsIgnoreCase(token)) {
            return "Buy";
        }
        return token;
    }
}
