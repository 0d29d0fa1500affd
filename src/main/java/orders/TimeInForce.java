/*
 * A time-in-force value: a code, a description (mostly localized), and whether it is supported.
 * ALL is the fixed set searched by lookup and isKnown, matching either the exact code or the
 * description ignoring case. lookup falls back to a new custom instance or to DAY. Equality and
 * hashing use the code alone.
 */
package orders;

import localization.ContractStrings;

public class TimeInForce {
    public final String code;
    public final String description;
    public final boolean supported;

    /**
     * The only entry marked unsupported. Its code and description are both a single space.
     */
    public static final TimeInForce NONE = new TimeInForce(" ", " ", false);

    public static final TimeInForce DAY = new TimeInForce("DAY", ContractStrings.get(ContractStrings.TIF_DAY));
    public static final TimeInForce GTC = new TimeInForce("GTC", ContractStrings.get(ContractStrings.TIF_GTC));
    /** The time in force an order gets when none is chosen. */
    public static final TimeInForce DEFAULT = DAY;
    public static final TimeInForce GTD = new TimeInForce("GTD", ContractStrings.get(ContractStrings.TIF_GTD));
    public static final TimeInForce OPG = new TimeInForce("OPG", ContractStrings.get(ContractStrings.TIF_OPG));
    /**
     * ORTH and USE_ALGO use their code as the description, so they also match their code in any
     * case.
     */
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    public static final TimeInForce IOC = new TimeInForce("IOC", ContractStrings.get(ContractStrings.TIF_IOC));
    public static final TimeInForce PAX = new TimeInForce("PAX", ContractStrings.get(ContractStrings.TIF_PAX));
    public static final TimeInForce DTC = new TimeInForce("DTC", ContractStrings.get(ContractStrings.TIF_DTC));
    public static final TimeInForce GTX = new TimeInForce("GTX", ContractStrings.get(ContractStrings.TIF_GTX));
    public static final TimeInForce FOK = new TimeInForce("FOK", ContractStrings.get(ContractStrings.TIF_FOK));
    public static final TimeInForce AUC = new TimeInForce("AUC", ContractStrings.get(ContractStrings.TIF_AUC));

    /**
     * The order matters, because lookup returns the first match. NONE is included, so a single
     * space finds it.
     */
    public static final TimeInForce[] ALL = {
            DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, NONE, ORTH, USE_ALGO, PAX
    };

    /**
     * The short list holding only DAY and GTC.
     */
    public static final TimeInForce[] BASIC = {
            DAY, GTC
    };

    /**
     * Instances built with this constructor are supported.
     */
    public TimeInForce(String code, String description) {
        this(code, description, true);
    }

    public TimeInForce(String code, String description, boolean supported) {
        this.code = code;
        this.description = description;
        this.supported = supported;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /**
     * Codes match exactly and descriptions match ignoring case. For example, "orth" finds ORTH
     * through its description, while "gtc" finds GTC only if its description equals "gtc" ignoring
     * case. An unmatched input gives a supported custom entry with the input as both code and
     * description when allowCustom is set, and DAY otherwise.
     */
    public static TimeInForce lookup(String input, boolean allowCustom) {
        TimeInForce val;
        for (int i = 0; i < ALL.length; i++) {
            val = ALL[i];

            if (val.getCode().equals(input) || val.getDescription().equalsIgnoreCase(input)) {
                return val;
            }
        }

        if (allowCustom) {
            return new TimeInForce(input, input);
        }

        return DAY;
    }

    /**
     * Uses the same matching as lookup, without the fallback.
     */
    public static boolean isKnown(String input) {
        TimeInForce val;
        for (int i = 0; i < ALL.length; i++) {
            val = ALL[i];

            if (val.getCode().equals(input) || val.getDescription().equalsIgnoreCase(input)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeInForce that = (TimeInForce) o;

        // Only the code is compared. A custom TimeInForce("DAY", "x") therefore equals DAY, and
        // hashCode uses the same code, so the two stay consistent.
        return util.StringUtils.equalStrings(this.getCode(), that.getCode());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(code);
    }

    @Override
    public String toString() {
        // For example, DAY prints as "DAY;supported=true".
        return code + ";" + "supported=" + supported;
    }
}
