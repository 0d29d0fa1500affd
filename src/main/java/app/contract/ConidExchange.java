/*
 * Parses and rebuilds contract keys. Every public constructor funnels into one private
 * constructor, which trims the conid part and exchange, splits a combo into leg keys that share
 * the parent's exchange, and derives the numeric conid. asString() rebuilds the text, and equality
 * and hashing go by that text alone, so the settable secType does not affect them. The static
 * helpers read parts of the text without making a key.
 */
package app.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A contract key as the server writes it: "conid@exchange" ("265598@SMART"), or just "conid"
 * when no exchange is given. A combo's conid part lists its legs, "conid/ratio" joined by ';'
 * ("265598/1;8314/-1@SMART"); a combo has no single conid (0).
 */
public class ConidExchange {

    public static final char SEPARATOR = '@';
    public static final String OVERNIGHT = "OVERNIGHT";
    public static final ConidExchange UNSET = new ConidExchange(0, null);

    /** One leg of a combo key. */
    public static class Leg {
        private final ConidExchange conidEx;
        private final int ratio;

        public Leg(ConidExchange conidEx, int ratio) {
            this.conidEx = conidEx;
            this.ratio = ratio;
        }

        public ConidExchange getConidEx() {
            return conidEx;
        }

        public ConidExchange getConidExchange() {
            return conidEx;
        }

        public int getRatio() {
            return ratio;
        }

        @Override
        public String toString() {
            return conidEx.getConid() + "/" + ratio;
        }
    }

    private final String conidPart;
    private final String exchange;
    private final int conid;
    private final List<Leg> legs;
    /**
     * This field is not final and is not part of equals or hashCode. secType(String) sets it and
     * returns this for chaining.
     */
    private String secType;

    /**
     * Null text gives an empty key (conid 0, no exchange). Otherwise the text before the first '@'
     * is the conid part and the text after it is the exchange.
     */
    public ConidExchange(String encoded) {
        this(encoded == null ? "" : conidPartOf(encoded), encoded == null ? null : parseExchange(encoded), true);
    }

    public ConidExchange(int conid, String exchange) {
        this(String.valueOf(conid), exchange, true);
    }

    public ConidExchange(long conid, String exchange) {
        this((int) conid, exchange);
    }

    public ConidExchange(String conidPart, String exchange) {
        this(conidPart, exchange, true);
    }

    /**
     * The boolean only sets this signature apart from the public (String, String) constructor.
     */
    private ConidExchange(String conidPart, String exchange, boolean unused) {
        this.conidPart = conidPart == null ? "" : conidPart.trim();
        // A blank exchange is stored as null, so "265598@ " and "265598" encode the same.
        this.exchange = isEmpty(exchange) ? null : exchange.trim();
        List<Leg> parsed = new ArrayList<>();
        // Any ';' or '/' makes the key a combo, and the combo's own conid is 0. Each non-empty leg
        // "conid/ratio" becomes a key on the parent's exchange, and a leg without '/' gets ratio
        // 1. For example, "265598/1;8314/-1" gives 265598 with ratio 1 and 8314 with ratio -1.
        if (this.conidPart.indexOf(';') >= 0 || this.conidPart.indexOf('/') >= 0) {
            for (String leg : this.conidPart.split(";")) {
                if (leg.isEmpty()) {
                    continue;
                }
                int slash = leg.indexOf('/');
                // A conid or ratio that is not a number becomes 0 through toConid; it does not
                // throw.
                int legConid = toConid(slash < 0 ? leg : leg.substring(0, slash));
                int ratio = slash < 0 ? 1 : toConid(leg.substring(slash + 1));
                parsed.add(new Leg(new ConidExchange(legConid, this.exchange), ratio));
            }
            this.conid = 0;
        } else {
            this.conid = toConid(this.conidPart);
        }
        this.legs = Collections.unmodifiableList(parsed);
    }

    private static String conidPartOf(String encoded) {
        int at = encoded.indexOf(SEPARATOR);
        return at < 0 ? encoded : encoded.substring(0, at);
    }

    /** The conid of "conid@exchange" (0 when it is not a number). */
    public static int parseConid(String encoded) {
        return encoded == null ? 0 : toConid(conidPartOf(encoded));
    }

    /** The exchange of "conid@exchange", null when there is none. */
    public static String parseExchange(String encoded) {
        if (encoded == null) {
            return null;
        }
        int at = encoded.indexOf(SEPARATOR);
        // A trailing '@' yields null, so "265598@" has no exchange.
        return at < 0 || at == encoded.length() - 1 ? null : encoded.substring(at + 1);
    }

    public static int toConid(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // The text is trimmed first. Anything that is not a whole int, including a value that
            // overflows, gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** No key, or a key without an exchange. */
    public static boolean isEmpty(ConidExchange ce) {
        // A key counts as empty here when it only lacks an exchange. The instance isEmpty() looks
        // at the conid part instead.
        return ce == null || isEmpty(ce.getExchange());
    }

    public static boolean isEmpty(String exchange) {
        return exchange == null || exchange.trim().isEmpty();
    }

    /** The exchange as shown to the user: empty for none. */
    public static String displayName(String exchange) {
        return isEmpty(exchange) ? "" : exchange;
    }

    public int conid() {
        return conid;
    }

    /** The conid as text. */
    public String conidString() {
        return String.valueOf(getConid());
    }

    public int getConid() {
        return conid;
    }

    public String exchange() {
        return exchange;
    }

    public String getExchange() {
        return exchange;
    }

    public String getExchangeCode() {
        return exchange;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public boolean isCombo() {
        return !legs.isEmpty();
    }

    public boolean isValid() {
        return conid > 0 || isCombo();
    }

    public boolean isUnset() {
        return !isValid();
    }

    /** A key whose contract is not known yet (no conid). */
    public boolean isPending() {
        // Pending means text was given but did not parse to a positive conid, as with "abc@SMART".
        return !isValid() && !conidPart.isEmpty();
    }

    public boolean isEmpty() {
        return conidPart.isEmpty();
    }

    public boolean isOvernight() {
        return OVERNIGHT.equals(exchange);
    }

    /** True when the key names an exchange that has to be shown after the symbol. */
    public boolean needsSuffix() {
        // SMART and a missing exchange need no suffix; any other exchange, including OVERNIGHT,
        // does.
        return exchange != null && !"SMART".equals(exchange);
    }

    public String secType() {
        return secType;
    }

    public ConidExchange secType(String secType) {
        this.secType = secType;
        return this;
    }

    public String asString() {
        // A combo keeps its trimmed leg text, so "265598/1;8314/-1@SMART" comes back unchanged.
        return exchange == null ? conidPart : conidPart + SEPARATOR + exchange;
    }

    public String encode() {
        return asString();
    }

    public String conidExString() {
        return asString();
    }

    public String getConidEx() {
        return asString();
    }

    public String getConidExchange() {
        return asString();
    }

    public String toConidEx() {
        return asString();
    }

    @Override
    public boolean equals(Object o) {
        // Two keys built from "265598@SMART" and from (265598, "SMART") are equal because their
        // rebuilt text matches.
        return o instanceof ConidExchange && ((ConidExchange) o).asString().equals(asString());
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
