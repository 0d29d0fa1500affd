package utils;

import cylerel.shared.util.BaseUIUtil;

/** Server message text made fit for a plain text view. */
public final class TextFormatUtils {
    private TextFormatUtils() {
    }

    /** The message as plain text: HTML markup (e.g. line breaks, links) is resolved; null gives "". */
    public static String formatText(String message) {
        return message == null ? "" : BaseUIUtil.fromHtml(message.replace("\n", "<br/>")).toString();
    }
}
