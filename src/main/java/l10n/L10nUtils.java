package l10n;

import strings.ResourceStrings;

/** Localized texts by resource id (the app's current language). */
public class L10nUtils {

    public static String getString(int id) {
        return ResourceStrings.getString(id);
    }

    public static String getString(int id, Object... args) {
        return ResourceStrings.getString(id, args);
    }
}
