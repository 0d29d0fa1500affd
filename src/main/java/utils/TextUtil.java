package utils;

import java.text.Normalizer;

/** Text clean-up for display. */
public class TextUtil {

    private TextUtil() {
    }

    /** Unicode-normalised (NFC), trimmed, with runs of white space as one space; null stays null. */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFC).trim().replaceAll("\\s+", " ");
    }
}
