/*
 * Looks texts up in order: the installed StringProvider, then the built-in defaults, then the key
 * itself. Any "${...}" placeholders in the result are resolved from a placeholder table. init
 * rebuilds that table; the static block runs it once and setStringProvider runs it again, so
 * placeholder values follow the current provider. format and substitute fill arguments into texts,
 * and replaceAppNames and replacePlaceholder resolve placeholders in any text. Reads and rebuilds
 * of the table synchronize on the class.
 */
package localization;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Texts of the contract/order model (security types, order types, time in force ...) looked up by
 * key through a {@link StringProvider} (the app sets one that reads string resources of the same
 * name); without a provider or resource, the built-in default text stands. Also resolves the
 * white-label placeholders such as "${mobileTws}" in any text.
 */
public class ContractStrings {

    /** Supplies the text for a key, or null when it has none. */
    public interface StringProvider {
        /**
         * Returning null sends get on to the defaults. In init, a null for a placeholder name
         * falls back to the "app_name" text.
         */
        String getString(String key);
    }

    /**
     * Each constant's value is also its lookup key in the provider and in DEFAULTS, so changing a
     * value changes which text is found.
     */
    public static final String STOCK = "STOCK";
    public static final String STOCK_ALT = "STOCK_ALT";
    public static final String FUTURES = "FUTURES";
    public static final String OPTIONS = "OPTIONS";
    public static final String INDEX = "INDEX";
    public static final String INDEX_ALT = "INDEX_ALT";
    public static final String FUTURES_OPTIONS = "FUTURES_OPTIONS";
    public static final String WARRANT = "WARRANT";
    public static final String WARRANT_ALT = "WARRANT_ALT";
    public static final String FOREX = "FOREX";
    public static final String FOREX_ALT = "FOREX_ALT";
    public static final String BAG = "BAG";
    public static final String IOPT = "IOPT";
    public static final String CFD_ALT = "CFD_ALT";
    public static final String COMMODITY = "COMMODITY";
    public static final String COMMODITY_ALT = "COMMODITY_ALT";
    public static final String BOND = "BOND";
    public static final String FUND = "FUND";
    public static final String CRYPTO = "CRYPTO";
    public static final String EVENT_CONTRACTS = "EVENT_CONTRACTS";
    public static final String EVENT_CONTRACTS_MAIN = "EVENT_CONTRACTS_MAIN";
    public static final String REQUEST_CANCELLED = "REQUEST_CANCELLED";
    public static final String HALTED = "HALTED";
    public static final String LINK_TEXT = "LINK_TEXT";
    public static final String MOBILE_TWS_URL = "MOBILE_TWS_URL";
    public static final String TIF_DAY = "TIF_DAY";
    public static final String TIF_GTC = "TIF_GTC";
    public static final String TIF_GTD = "TIF_GTD";
    public static final String TIF_OPG = "TIF_OPG";
    public static final String TIF_IOC = "TIF_IOC";
    public static final String TIF_PAX = "TIF_PAX";
    public static final String TIF_DTC = "TIF_DTC";
    public static final String TIF_GTX = "TIF_GTX";
    public static final String TIF_FOK = "TIF_FOK";
    public static final String TIF_AUC = "TIF_AUC";
    public static final String ORDER_TYPE_MIDPRICE = "ORDER_TYPE_MIDPRICE";
    public static final String ORDER_TYPE_LIMIT = "ORDER_TYPE_LIMIT";
    public static final String ORDER_TYPE_MARKET = "ORDER_TYPE_MARKET";
    public static final String ORDER_TYPE_RELATIVE = "ORDER_TYPE_RELATIVE";
    public static final String ORDER_TYPE_MARKET_ON_CLOSE = "ORDER_TYPE_MARKET_ON_CLOSE";
    public static final String ORDER_TYPE_LIMIT_ON_CLOSE = "ORDER_TYPE_LIMIT_ON_CLOSE";
    public static final String ORDER_TYPE_MARKET_IF_TOUCHED = "ORDER_TYPE_MARKET_IF_TOUCHED";
    public static final String ORDER_TYPE_LIMIT_IF_TOUCHED = "ORDER_TYPE_LIMIT_IF_TOUCHED";
    public static final String ORDER_TYPE_STOP = "ORDER_TYPE_STOP";
    public static final String ORDER_TYPE_STOP_LIMIT = "ORDER_TYPE_STOP_LIMIT";
    public static final String ORDER_TYPE_TRAILING_STOP = "ORDER_TYPE_TRAILING_STOP";
    public static final String ORDER_TYPE_TRAILING_STOP_LIMIT = "ORDER_TYPE_TRAILING_STOP_LIMIT";
    public static final String ORDER_TYPE_MARKET_PROTECT = "ORDER_TYPE_MARKET_PROTECT";
    public static final String ORDER_TYPE_STOP_PROTECT = "ORDER_TYPE_STOP_PROTECT";
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    public static final String READ_ONLY_LOGIN_FAILED = "READ_ONLY_LOGIN_FAILED";

    /** The white-label placeholders, each resolved through the provider under its own name. */
    public static final String[] APP_NAME_PLACEHOLDERS = {"mobileTws", "companyName", "keyApp", "supportContacts"};

    /**
     * Built-in English texts, filled only in the static block and afterwards only read by get.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    /**
     * Maps the full placeholder form, such as "${companyName}", to its value. A LinkedHashMap
     * keeps APP_NAME_PLACEHOLDERS order, which is the order replaceAppNames substitutes in.
     */
    private static final Map<String, String> s_placeholders = new LinkedHashMap<>();
    /**
     * While this is null, every lookup falls back to DEFAULTS and placeholders resolve to their
     * bare names, e.g. "${mobileTws}" becomes "mobileTws".
     */
    private static StringProvider s_provider;

    static {
        DEFAULTS.put(STOCK, "Stock");
        DEFAULTS.put(STOCK_ALT, "Stocks");
        DEFAULTS.put(FUTURES, "Futures");
        DEFAULTS.put(OPTIONS, "Options");
        DEFAULTS.put(INDEX, "Index");
        DEFAULTS.put(INDEX_ALT, "Indices");
        DEFAULTS.put(FUTURES_OPTIONS, "Futures Options");
        DEFAULTS.put(WARRANT, "Warrant");
        DEFAULTS.put(WARRANT_ALT, "Warrants");
        DEFAULTS.put(FOREX, "Forex");
        DEFAULTS.put(FOREX_ALT, "Currencies");
        DEFAULTS.put(BAG, "Combination");
        DEFAULTS.put(IOPT, "Structured Products");
        DEFAULTS.put(CFD_ALT, "CFDs");
        DEFAULTS.put(COMMODITY, "Commodity");
        DEFAULTS.put(COMMODITY_ALT, "Commodities");
        DEFAULTS.put(BOND, "Bond");
        DEFAULTS.put(FUND, "Fund");
        DEFAULTS.put(CRYPTO, "Crypto");
        DEFAULTS.put(EVENT_CONTRACTS, "Event Contracts");
        DEFAULTS.put(EVENT_CONTRACTS_MAIN, "Event Contracts");
        DEFAULTS.put(REQUEST_CANCELLED, "Request cancelled");
        DEFAULTS.put(HALTED, "Halted");
        // A pattern with two positional arguments that format fills through String.format;
        // format(LINK_TEXT, "[", "]") gives "[Link]".
        DEFAULTS.put(LINK_TEXT, "%1$sLink%2$s");
        DEFAULTS.put(MOBILE_TWS_URL, "http://127.0.0.1/${mobileTws}");
        DEFAULTS.put(TIF_DAY, "Day");
        DEFAULTS.put(TIF_GTC, "Good-Til-Canceled");
        DEFAULTS.put(TIF_GTD, "Good-Til-Date");
        DEFAULTS.put(TIF_OPG, "At the Opening");
        DEFAULTS.put(TIF_IOC, "Immediate-or-Cancel");
        DEFAULTS.put(TIF_PAX, "PAX");
        DEFAULTS.put(TIF_DTC, "Day-Til-Canceled");
        DEFAULTS.put(TIF_GTX, "GTX");
        DEFAULTS.put(TIF_FOK, "Fill-or-Kill");
        DEFAULTS.put(TIF_AUC, "Auction");
        DEFAULTS.put(ORDER_TYPE_MIDPRICE, "Midprice");
        DEFAULTS.put(ORDER_TYPE_LIMIT, "Limit");
        DEFAULTS.put(ORDER_TYPE_MARKET, "Market");
        DEFAULTS.put(ORDER_TYPE_RELATIVE, "Relative");
        DEFAULTS.put(ORDER_TYPE_MARKET_ON_CLOSE, "Market on Close");
        DEFAULTS.put(ORDER_TYPE_LIMIT_ON_CLOSE, "Limit on Close");
        DEFAULTS.put(ORDER_TYPE_MARKET_IF_TOUCHED, "Market if Touched");
        DEFAULTS.put(ORDER_TYPE_LIMIT_IF_TOUCHED, "Limit if Touched");
        DEFAULTS.put(ORDER_TYPE_STOP, "Stop");
        DEFAULTS.put(ORDER_TYPE_STOP_LIMIT, "Stop Limit");
        DEFAULTS.put(ORDER_TYPE_TRAILING_STOP, "Trailing Stop");
        DEFAULTS.put(ORDER_TYPE_TRAILING_STOP_LIMIT, "Trailing Stop Limit");
        DEFAULTS.put(ORDER_TYPE_MARKET_PROTECT, "Market with Protection");
        DEFAULTS.put(ORDER_TYPE_STOP_PROTECT, "Stop with Protection");
        DEFAULTS.put(LOGIN_FAILED, "Login failed");
        DEFAULTS.put(READ_ONLY_LOGIN_FAILED, "Read-only login failed");
        // s_placeholders is declared above this block, so it already exists here. Building the
        // table at class load lets replaceAppNames work before any provider is set.
        init();
    }

    private ContractStrings() {
    }

    public static void setStringProvider(StringProvider provider) {
        s_provider = provider;
        // The placeholder values came from the previous provider, so they are recomputed; passing
        // null resets them to the bare names.
        init();
    }

    /** (Re)reads the placeholder values; a placeholder without a text falls back to the app name. */
    public static synchronized void init() {
        s_placeholders.clear();
        String appName = fromProvider("app_name");
        for (String name : APP_NAME_PLACEHOLDERS) {
            String value = fromProvider(name);
            // For example, if the provider has no "keyApp" but has "app_name" = "X", then
            // "${keyApp}" maps to "X"; with neither, it maps to "keyApp".
            s_placeholders.put("${" + name + "}", value != null ? value : (appName != null ? appName : name));
        }
    }

    private static String fromProvider(String key) {
        // Reading the field into a local means the null check and the call use the same provider,
        // even if setStringProvider runs in between.
        StringProvider p = s_provider;
        return p == null ? null : p.getString(key);
    }

    /** The text for the key with the placeholders resolved; an unknown key is returned as given. */
    public static String get(String key) {
        // Provider text wins over the built-in default even for keys that have one.
        String text = fromProvider(key);
        if (text == null) {
            text = DEFAULTS.get(key);
        }
        // An unknown key comes back as itself with placeholders resolved, so get("Hi
        // ${companyName}") also works on plain text.
        return replaceAppNames(text != null ? text : key);
    }

    public static String getString(String key) {
        return get(key);
    }

    /** The text (or the text of the key) with %-style or {0}-style arguments filled in. */
    public static String format(String keyOrText, Object... args) {
        String text = get(keyOrText);
        // With no arguments the text is returned as is, so a literal '%' or "{0}" stays untouched.
        if (args == null || args.length == 0) {
            return text;
        }
        // Any '%' selects String.format; for example, "%1$sLink%2$s" with "[" and "]" gives
        // "[Link]".
        if (text.indexOf('%') >= 0) {
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                // A malformed pattern or mismatched argument types return the looked-up text
                // unfilled instead of throwing.
                return text;
            }
        }
        // Quotes are doubled because MessageFormat reads a single quote as the start of quoted
        // literal text, so "it's {0}" keeps its apostrophe. Checking for "{0" also catches forms
        // like "{0,number}". A text with neither '%' nor "{0" is returned unfilled.
        return text.contains("{0") ? MessageFormat.format(text.replace("'", "''"), args) : text;
    }

    /** The text with its first argument place ("%s", "%1$s" or "{0}") filled with the value. */
    public static String substitute(String text, String value) {
        if (text == null) {
            return null;
        }
        // Only one style is filled, tried in this order: "%1$s" everywhere, else the first "%s",
        // else every "{0}". For example, "%1$s and {0}" with "A" gives "A and {0}".
        if (text.contains("%1$s")) {
            return text.replace("%1$s", value);
        }
        if (text.contains("%s")) {
            // replaceFirst reads its replacement as a regex replacement, so quoteReplacement keeps
            // any "$" or "\" in the value literal.
            return text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(value));
        }
        return text.replace("{0}", value);
    }

    /** The value a placeholder such as "${mobileTws}" stands for, or the placeholder itself. */
    public static synchronized String resolve(String placeholder) {
        // Keys are the full "${...}" form, so resolve("companyName") without braces returns
        // "companyName" unchanged.
        String value = s_placeholders.get(placeholder);
        return value != null ? value : placeholder;
    }

    public static String replace(String text, String placeholder) {
        return replacePlaceholder(text, placeholder);
    }

    public static String replacePlaceholder(String text, String placeholder) {
        if (text == null || placeholder == null) {
            return text;
        }
        // An unknown placeholder resolves to itself, so the text comes back unchanged.
        return text.replace(placeholder, resolve(placeholder));
    }

    /** Resolves every known placeholder, then the additional ones named. */
    public static String replaceAppNames(String text, String... additional) {
        // A text without "${" returns at once, skipping the lock, and the additional placeholders
        // are not applied to it either.
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        String result = text;
        // init and resolve lock the same class monitor, so the table cannot be cleared or refilled
        // while this loop walks it.
        synchronized (ContractStrings.class) {
            for (Map.Entry<String, String> e : s_placeholders.entrySet()) {
                result = result.replace(e.getKey(), e.getValue());
            }
        }
        // Each extra name goes through resolve, so only names present in the table change the
        // text; table placeholders have already been replaced above.
        if (additional != null) {
            for (String placeholder : additional) {
                result = replacePlaceholder(result, placeholder);
            }
        }
        return result;
    }
}
