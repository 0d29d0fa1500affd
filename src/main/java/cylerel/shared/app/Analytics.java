/*
 * Records analytics events: every logEvent overload builds a params map and funnels into the
 * three-argument logEvent. That method copies the params into an unmodifiable Record, appends it
 * to the shared s_events list (trimmed to MAX_KEPT_EVENTS) and writes it to logcat under TAG.
 * anonymize, and its wrappers paramValue and methodValue, turn a user name into a short hex digest
 * suitable for a param value.
 */
package cylerel.shared.app;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's analytics facade, a stand-in for the hosted analytics service: events are written
 * to logcat and the most recent ones are kept in memory (recentEvents) instead of being sent.
 */
public class Analytics {

    public static final String TAG = "aTwsAnalytics";
    /**
     * Upper bound on s_events: once it is exceeded, the oldest records are removed first, so at
     * most 100 are held at any time.
     */
    public static final int MAX_KEPT_EVENTS = 100;

    public enum Event {
        EXCEPTION("exception"),
        CRASH("crash"),
        LOGIN("login"),
        DD_ENABLED("dd_enabled"),
        AB_FEATURES("ab_features"),
        WELCOME_SCREEN_OPEN("welcome_screen_open"),
        CAROUSER_INTERACTION("carousel_interaction"),
        LOGIN_TAPPED("login_tapped"),
        SIGN_UP("sign_up"),
        SIGN_UP_TAPPED("sign_up_tapped");

        public final String id;

        Event(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    public enum Param {
        METHOD("method"),
        ERROR("error"),
        DATA("data");

        public final String id;

        Param(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /** One logged event as it would have been sent. */
    public static class Record {
        public final Event event;
        public final Map<String, String> params;
        public final Throwable cause;

        public Record(Event event, Map<String, String> params, Throwable cause) {
            this.event = event;
            this.params = params;
            this.cause = cause;
        }

        @Override
        public String toString() {
            // For example, LOGIN with no params and no cause prints "login{}", and with DATA set
            // to "x" it prints "login{data=x}".
            return event.id() + params + (cause == null ? "" : " cause=" + cause);
        }
    }

    /**
     * Shared by all threads, and LinkedList is not thread-safe, so every access synchronizes on
     * the list itself, as logEvent does.
     */
    public static final LinkedList<Record> s_events = new LinkedList<>();

    public static void logEvent(Event event) {
        logEvent(event, null, (Map<String, String>) null);
    }

    public static void logEvent(Event event, Throwable cause, Map<String, String> params) {
        // The LinkedHashMap copy keeps the caller's insertion order and detaches the record from
        // later changes to that map; null params become an empty map.
        Map<String, String> copy = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        Record record = new Record(event, Collections.unmodifiableMap(copy), cause);
        // Adding and trimming happen under one lock, so another logger never observes the list
        // above the cap.
        synchronized (s_events) {
            s_events.add(record);
            while (s_events.size() > MAX_KEPT_EVENTS) {
                s_events.removeFirst();
            }
        }
        // Passing the cause makes Log.i append its stack trace after the message.
        if (cause != null) {
            Log.i(TAG, record.toString(), cause);
        } else {
            Log.i(TAG, record.toString());
        }
    }

    /** Event with an error text (the ERROR param). */
    public static void logEvent(Event event, Throwable cause, String error) {
        Map<String, String> params = new LinkedHashMap<>();
        // A null error is still stored under the "error" key, because LinkedHashMap accepts null
        // values.
        params.put(Param.ERROR.id(), error);
        logEvent(event, cause, params);
    }

    public static void logEventWithData(Event event, String data) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(Param.DATA.id(), data);
        logEvent(event, null, params);
    }

    public static void log(Event event, String data) {
        logEventWithData(event, data);
    }

    public static void log(Event event, Throwable cause, String error) {
        logEvent(event, cause, error);
    }

    /**
     * Despite its name, this logs at info level, like every other overload here.
     */
    public static void e(Event event, Throwable cause, String error) {
        logEvent(event, cause, error);
    }

    /**
     * A user name is never sent as is: it is replaced by a short SHA-256 digest. Null or empty
     * stays empty.
     */
    public static String anonymize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Only the first 8 of the 32 digest bytes are used; "%02x" prints each byte as two hex
            // digits, negative ones included, so the result is always 16 characters.
            for (int i = 0; i < 8; i++) {
                sb.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback when SHA-256 is unavailable: the 32-bit String hash in hex, up to 8
            // characters.
            return Integer.toHexString(value.hashCode());
        }
    }

    /** Value of the METHOD param: the (anonymized) user it happened to. */
    public static String paramValue(String userName) {
        return anonymize(userName);
    }

    public static String methodValue(String userName) {
        return anonymize(userName);
    }
}
