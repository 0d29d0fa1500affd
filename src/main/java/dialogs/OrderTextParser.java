package dialogs;

import android.content.Context;

import strings.ResourceStrings;

/**
 * Turns an order prompt code (a server warning id) into the app's own text for it: the string
 * resources named "<code>_title" and "<code>_message". A code the app has no text for parses to
 * null, and the prompt keeps the title and message the server sent.
 */
public final class OrderTextParser {

    private OrderTextParser() {
    }

    public static ParsedOrderText parse(String code) {
        Context context = ResourceStrings.context();
        if (context == null || code == null || code.isEmpty()) {
            return null;
        }
        String key = code.trim().toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9_]", "_");
        int titleId = context.getResources().getIdentifier(key + "_title", "string", context.getPackageName());
        if (titleId == 0) {
            return null;
        }
        int messageId = context.getResources().getIdentifier(key + "_message", "string", context.getPackageName());
        return new ParsedOrderText(context.getString(titleId), messageId != 0 ? context.getString(messageId) : null);
    }

    public static final class ParsedOrderText {
        private final String m_title;
        private final String m_message;

        public ParsedOrderText(String title, String message) {
            m_title = title;
            m_message = message;
        }

        public String getTitle() {
            return m_title;
        }

        public String getMessage() {
            return m_message;
        }
    }
}
