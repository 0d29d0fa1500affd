/*
 * Decides which locale the app's resources use and lets the user pick it. A static list of
 * LanguageItem entries holds the offered languages, starting with an automatic entry;
 * getDisplayNames and getLanguageCodes read it in that same order, so list, dialog and preference
 * positions line up. initLocale reads the system locale and the stored language code from
 * PersistentConfig, and sets currentLocale; applyLocale or applyCurrentLocale then pushes
 * currentLocale into a Context's resources. LanguageDialog and changeLanguage store a newly picked
 * code, raise the language-changed flag and show a ConfirmDialog, without touching currentLocale.
 */
package cylerel.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import control.ControlFlags;

import cylerel.shared.persistent.PersistentConfig;

import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.ArrayUtils;
import utils.DeviceUtils2;
import utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class LanguageManager {

    /**
     * Set only by initLocale, so code that reads it, such as getLanguagePair, needs initLocale to
     * have run first.
     */
    public static Locale systemLocale;

    public static final LanguageItem ENGLISH = new LanguageItem(Locale.ENGLISH);
    public static final LanguageItem GERMAN = new LanguageItem(Locale.GERMAN);
    public static final LanguageItem SPANISH = new LanguageItem("es");
    public static final LanguageItem FRENCH = new LanguageItem(Locale.FRENCH);
    public static final LanguageItem ITALIAN = new LanguageItem(Locale.ITALIAN);
    public static final LanguageItem RUSSIAN = new LanguageItem("ru");
    public static final LanguageItem DUTCH = new LanguageItem("nl");
    /**
     * Both Chinese entries have language "zh" and differ only by country (CN or TW) in their
     * codes. The explicit script makes the constructor use the script's display name.
     */
    public static final LanguageItem CHINESE_SIMPLIFIED = new LanguageItem(new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setScript("Hans").build());
    public static final LanguageItem CHINESE_TRADITIONAL = new LanguageItem(new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setScript("Hant").build());
    public static final LanguageItem JAPANESE = new LanguageItem(Locale.JAPANESE);
    public static final LanguageItem HEBREW = new LanguageItem(new Locale("iw"));
    public static final LanguageItem ARABIC = new LanguageItem(new Locale("ar"));
    public static final LanguageItem HUNGARIAN = new LanguageItem("hu");
    public static final LanguageItem PORTUGUESE = new LanguageItem("pt");

    /**
     * Holds the JVM default from class load only until initLocale replaces it.
     */
    public static Locale currentLocale = Locale.getDefault();

    /**
     * Index 0 is the automatic entry, and its null locale stands for "follow the system". The
     * order of this list fixes the index of every dialog row and preference entry.
     */
    public static final List supportedLanguages = new ArrayList<>(Arrays.asList(
            new LanguageItem(),
            ENGLISH,
            GERMAN,
            SPANISH,
            FRENCH,
            ITALIAN,
            RUSSIAN,
            DUTCH,
            CHINESE_SIMPLIFIED,
            CHINESE_TRADITIONAL,
            JAPANESE,
            PORTUGUESE

    ));

    static {
        // Since && binds tighter than ||, Hebrew and Arabic are added when the app is neither
        // restricted nor simulated, or when the feature flag reports enabled.
        if (!ControlFlags.isRestricted() && !ControlFlags.isSimulated() || ControlFlags.featureFlag.isEnabled(true)) {
            supportedLanguages.add(HEBREW);
            supportedLanguages.add(ARABIC);
        }

        if (DeviceUtils2.isTablet()) {
            supportedLanguages.add(HUNGARIAN);
        }
    }

    /**
     * Returns the shared list itself, and callers index it with the positions used by
     * getDisplayNames and getLanguageCodes.
     */
    public static List getSupportedLanguages() {
        return supportedLanguages;
    }

    /**
     * The class is abstract, so the singleton is an empty anonymous subclass.
     */
    private static final LanguageManager s_instance = new LanguageManager() { };

    /** The user the login screen shows (null before one is known). */
    public volatile login.LoginCredentials loginCredentials;

    public static LanguageManager getInstance() {
        return s_instance;
    }

    public void setLoginCredentials(login.LoginCredentials credentials) {
        loginCredentials = credentials;
    }

    /** The languages offered for selection: the app's supported languages, as comma-separated codes. */
    public void loadLanguages(LanguagesCallback callback) {
        // Joins every entry's code from getLanguageCodes with commas, in list order.
        callback.onResult(String.join(",", getLanguageCodes()));
    }

    /**
     * The first value is the current language code and the second is the system one.
     */
    public static Pair getLanguagePair() {
        return new Pair<>(LanguageManager.getCurrentLanguageCode(),
                LanguageManager.getLanguageCode(systemLocale));
    }

    /**
     * Only Chinese gets its country appended, so that simplified and traditional stay apart. For
     * example, zh_CN gives "zh_CN" and de_DE gives just "de".
     */
    public static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if (StringUtils.isEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), language)) {
            language += "_" + locale.getCountry();
        }
        return language;
    }

    public static String getCurrentLanguageCode() {
        return getLanguageCode(getCurrentLocale());
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    public static String[] getDisplayNames() {
        String[] names = new String[supportedLanguages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((LanguageItem) supportedLanguages.get(i)).getDisplayName();
        }
        return names;
    }

    public static String[] getLanguageCodes() {
        String[] names = new String[supportedLanguages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((LanguageItem) supportedLanguages.get(i)).getLanguageAndCountry();
        }
        return names;
    }

    /**
     * Returns the TextUtils layout direction constant (left-to-right or right-to-left) for
     * currentLocale.
     */
    public static int isLayoutDirection() {
        return TextUtils.getLayoutDirectionFromLocale(currentLocale);
    }

    public static boolean isEnglishOrUnsupported() {
        String language = LanguageManager.getCurrentLocale().getLanguage();
        // Compares only the language part, so any language missing from the list counts the same
        // as English.
        return language.equals(Locale.ENGLISH.getLanguage()) || !isSupportedLanguage(language);
    }

    public static boolean isHebrew() {
        String language = LanguageManager.getCurrentLocale().getLanguage();
        return StringUtils.isEqual(HEBREW.getLanguage2(), language);
    }

    public static boolean isChineseOrJapanese() {
        String language = LanguageManager.getCurrentLocale().getLanguage();
        return StringUtils.isEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), language) ||
                StringUtils.isEqual(Locale.JAPANESE.getLanguage(), language);
    }

    /**
     * Matches by language only, so "zh" matches either Chinese entry.
     */
    public static boolean isSupportedLanguage(String language) {
        for (Iterator iterator = supportedLanguages.iterator(); iterator.hasNext();) {
            if (language.equals(((LanguageItem) iterator.next()).getLanguage2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same language-only match as isSupportedLanguage, but it takes a Locale and returns the
     * negation.
     */
    public static boolean isUnsupportedLanguage(Locale locale) {
        boolean supported = false;
        for (int i = 0; i < supportedLanguages.size(); i++) {
            if (StringUtils.isEqual(((LanguageItem) supportedLanguages.get(i)).getLanguage2(),
                    locale.getLanguage())) {
                supported = true;
                break;
            }
        }
        return !supported;
    }

    public static boolean isArabicAutomatic() {
        String language = PersistentConfig.instance.getLanguage();
        String currentLanguage = getCurrentLanguageCode();
        // True only when the stored setting is "*" and the resolved current code equals Arabic's
        // code, which has no country part.
        return (StringUtils.isEqual("*", language) && LanguageManager.ARABIC.getLanguageAndCountry().equals(currentLanguage));
    }

    public static void applyLocale(Context context) {
        // Applies currentLocale to the application context first and then to the given one, so
        // both resource sets agree.
        LanguageManager.applyCurrentLocale(context.getApplicationContext());
        LanguageManager.applyCurrentLocale(context);
    }

    /**
     * Initializes the current locale from the system locale and the configured language.
     */
    public static void initLocale(Context context) {
        Locale loc = LocaleList.getDefault().get(0);
        systemLocale = loc;

        // Cleared so the check further down can tell whether one of the branches already picked a
        // locale.
        currentLocale = null;
        String systemLanguage = LanguageItem.joinLanguageCountry(loc.getLanguage(), systemLocale.getCountry());
        boolean languageEnabled = PersistentConfig.instance.isLanguageEnabled();
        String language = PersistentConfig.instance.getLanguage();
        Log.d("aTws", "system Locale: " + loc + ", system language=" + systemLanguage + ", languageEnabled: " + languageEnabled + ", config language: " + language);

        // With languages disabled, English is forced, and switchLanguage also stores English's
        // code in the config.
        if (!languageEnabled) {
            currentLocale = switchLanguage(context, ENGLISH);
            Log.d("aTws", " lang disabled - used EN language");
            return;
        }

        if (StringUtils.isEmpty(language)) {
            // An empty setting is turned into "*" and then falls through to the system-locale
            // fallback below.
            PersistentConfig.instance.setLanguage("*");
        } else if (StringUtils.isEqual(language, "*")) {
            Log.d("aTws", "configured to use system language");
        } else if (!StringUtils.isEqual(systemLanguage, language)) {
            Log.d("aTws", "configured language (" + language + ") differs to system language (" + systemLanguage + ")");

            // index 0 is the automatic entry
            int count = supportedLanguages.size();
            // Starts at 1 so the automatic entry is never chosen here. If no code matches,
            // currentLocale stays null and the fallback below runs.
            for (int i = 1; i < count; i++) {
                LanguageItem item = (LanguageItem) supportedLanguages.get(i);
                if (StringUtils.isEqual(item.getLanguageAndCountry(), language)) {
                    Log.d("aTws", " got supported language, setting language " + item + " ...");
                    currentLocale = switchLanguage(context, item);
                    break;
                }
            }
        } else {
            Log.d("aTws", "configured language equals to system language");
        }

        if (currentLocale != null) {
            return;
        }

        // The fallback keeps the system locale when its language is in the list, and otherwise
        // uses English. For example, a pl_PL device set to "*" ends on English. This path does not
        // update resources; applyLocale must do that afterwards.
        if (isUnsupportedLanguage(systemLocale)) {
            currentLocale = Locale.ENGLISH;
        } else {
            currentLocale = systemLocale;
        }
    }

    /**
     * Also stores English's code in the config, through switchLanguage.
     */
    public static void resetToEnglish(Context ctx) {
        currentLocale = switchLanguage(ctx, ENGLISH);
    }

    public static void updateConfiguration(Context context, Locale locale) {
        try {
            // A failure here is logged and swallowed, so the resources below are still updated.
            Locale.setDefault(locale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + locale + ") error: " + e, e);
        }

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Changes the shared Configuration object in place, then hands it back to Resources. The
        // layout direction follows the locale, so right-to-left languages flip the layout.
        config.locale = locale;
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, null);
    }

    /**
     * Stores the item's code before applying its locale. It returns the locale without setting
     * currentLocale, so callers must assign it themselves.
     */
    public static Locale switchLanguage(Context context, LanguageItem item) {
        String countryLanguage = item.getLanguageAndCountry();
        PersistentConfig.instance.setLanguage(countryLanguage);

        Locale locale = item.getLocale();
        updateConfiguration(context, locale);

        return locale;
    }

    public static void applyCurrentLocale(Context context) {
        updateConfiguration(context, currentLocale);
    }

    public static class LanguageItem {

        public final Locale locale;
        public final String language;
        public final String displayName;
        public final String country;

        /**
         * The automatic entry: a null locale, language "*", no country and the display name
         * "Automatic".
         */
        public LanguageItem() {
            this((Locale) null);
        }

        public LanguageItem(String language) {
            this(new Locale(language));
        }

        public LanguageItem(Locale locale) {
            this.locale = locale;
            if (locale == null) {
                language = "*";
                country = null;
                displayName = "Automatic";
            } else {
                language = locale.getLanguage();
                country = locale.getCountry();

                String displayName;
                if (locale.getScript().isEmpty()) {
                    // The name is written in the locale's own language. Scripted locales (the two
                    // Chinese entries) use the script's name instead, so the two stay
                    // distinguishable.
                    displayName = locale.getDisplayName(locale);
                } else {
                    displayName = locale.getDisplayScript(locale);
                }

                // Capitalizes only the first character and keeps the rest as the locale returned
                // it.
                this.displayName = Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);
            }
        }

        /**
         * Adds "_" and the country only when the country is non-empty. For example, ("zh", "CN")
         * gives "zh_CN" and ("fr", "") gives "fr".
         */
        public static String joinLanguageCountry(String language, String country) {
            return language + (StringUtils.isEmpty(country) ? "" : '_' + country);
        }

        public String getDisplayName() { return displayName; }

        public String getLanguageAndCountry() { return joinLanguageCountry(language, country); }

        public String getLanguage2() { return language; }

        public Locale getLocale() { return locale; }

        @Override
        public String toString() {
            return "LanguageItem[" + "language=" + language + ", country=" + country + ", displayName=" + displayName + ']';
        }
    }

    public static class LanguageDialog extends AlertDialog.Builder {

        /**
         * Dismissed and cleared by onLanguageApplied if it has been set.
         */
        public ConfirmDialog restartDialog;
        public AlertDialog dialog;

        public LanguageDialog(final Context context) {
            super(context);

            setTitle(StringIds.languageTitle);

            String language = PersistentConfig.instance.getLanguage();
            // Looks up the stored code among the item codes to preselect its row; an unknown code
            // selects the automatic row at index 0.
            int index = ArrayUtils.indexOf(LanguageManager.getLanguageCodes(), language);
            if (index < 0) index = 0;

            setSingleChoiceItems(LanguageManager.getDisplayNames(), index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    onLanguageSelected(LanguageDialog.this, context, which);
                }
            });

            setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        public static void onLanguageSelected(LanguageDialog languageDialog, Context context, int which) {
            languageDialog.selectLanguage(context, which);
        }

        /**
         * Needs showDialog to have run first so that dialog is set.
         */
        public void onLanguageApplied() {
            dialog.dismiss();
            if (restartDialog != null) {
                restartDialog.dismissDialog();
                restartDialog = null;
            }
        }

        public final void selectLanguage(Context context, int which) {
            // which is a row position in getDisplayNames, which uses the same order as
            // getSupportedLanguages.
            LanguageItem li = ((LanguageItem) LanguageManager.getSupportedLanguages().get(which));
            String languageAndCountry = li.getLanguageAndCountry();
            String name = li.getDisplayName();
            applyLanguage(context, languageAndCountry, name);
        }

        public void applyLanguage(final Context context, String languageAndCountry, String name) {
            LogUtils.logWithFlag("User selected: languageAndCountry = " + languageAndCountry + ", name=" + name, true);
            // Passes no preference, so the confirm message shows the raw code rather than the
            // display name. If the code equals the stored one, no confirm dialog appears and this
            // dialog stays open.
            LanguageManager.changeLanguage(languageAndCountry, context, null, this::onLanguageApplied);
        }

        public void showDialog() {
            dialog = show();
        }
    }

    /**
     * Subclasses decide what the OK button does. dismissDialog works only after showDialog has
     * stored the shown dialog.
     */
    public abstract static class ConfirmDialog extends AlertDialog.Builder {

        public AlertDialog dialog;

        public ConfirmDialog(Context context, String languageName) {
            super(context);
            setTitle(StringIds.languageChangedTitle);
            setMessage(ResourceStrings.format(StringIds.languageChangedMessage, languageName));
            setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmed();
                }
            });
        }

        public void dismissDialog() {
            dialog.dismiss();
        }

        public Dialog showDialog() {
            dialog = show();
            return dialog;
        }

        abstract public void onConfirmed();
    }

    public static LanguageDialog showLanguageDialog(Activity activity) {
        LanguageDialog dialog = new LanguageDialog(activity);
        dialog.showDialog();

        return dialog;
    }

    public static ConfirmDialog changeLanguage(String languageAndCountry, Context context, ListPreference preference, Runnable onConfirm) {
        LogUtils.logDebug("LANG selected " + languageAndCountry);
        ConfirmDialog dialog = null;
        // Acts only when the code differs from the stored one, and returns null otherwise. It
        // stores the code and sets the changed flag, but leaves currentLocale as it is.
        if (!StringUtils.isEqual(PersistentConfig.instance.getLanguage(), languageAndCountry)) {
            PersistentConfig.instance.setLanguage(languageAndCountry);
            PersistentConfig.instance.setLanguageChanged(true);
            // With a preference, the name comes from setting it up after the new code was stored,
            // so it is the new language's display name. Without one, the code itself is shown.
            String name = (preference != null) ? setupLegacyPreference(preference) : languageAndCountry;
            dialog = new ConfirmDialog(context, name) {
                @Override
                public void onConfirmed() {
                    // Closes the confirm dialog before running the caller's callback.
                    dismissDialog();
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            };
            dialog.showDialog();
        }
        return dialog;
    }

    /**
     * Same steps as changeLanguage, for the androidx preference type.
     */
    public static ConfirmDialog changeLanguageAndroidx(String languageAndCountry, Context context, androidx.preference.ListPreference preference, Runnable onConfirm) {
        LogUtils.logDebug("LANG selected " + languageAndCountry);
        ConfirmDialog dialog = null;
        if (!StringUtils.isEqual(PersistentConfig.instance.getLanguage(), languageAndCountry)) {
            PersistentConfig.instance.setLanguage(languageAndCountry);
            PersistentConfig.instance.setLanguageChanged(true);
            String name = (preference != null) ? setupAndroidxPreference(preference) : languageAndCountry;
            dialog = new ConfirmDialog(context, name) {
                @Override
                public void onConfirmed() {
                    dismissDialog();
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            };
            dialog.showDialog();
        }
        return dialog;
    }

    /**
     * Entries and values come from lists in the same order, so each index pairs a name with its
     * code. For example, a stored "fr" is found at index 4 (automatic, en, de, es, fr), so French
     * is selected, shown as the summary and returned. An unknown code falls back to index 0.
     */
    public static String setupAndroidxPreference(androidx.preference.ListPreference preference) {
        String[] displayNames = LanguageManager.getDisplayNames();
        preference.setEntries(displayNames);

        String[] codes = LanguageManager.getLanguageCodes();
        preference.setEntryValues(codes);

        String language = PersistentConfig.instance.getLanguage();
        int index = ArrayUtils.indexOf(codes, language);
        if (index < 0) index = 0;
        preference.setValueIndex(index);
        String name = displayNames[index];
        preference.setSummary(name);
        return name;
    }

    /**
     * Same as setupAndroidxPreference, for the android.preference ListPreference.
     */
    public static String setupLegacyPreference(ListPreference preference) {
        String[] displayNames = LanguageManager.getDisplayNames();
        preference.setEntries(displayNames);

        String[] codes = LanguageManager.getLanguageCodes();
        preference.setEntryValues(codes);

        String language = PersistentConfig.instance.getLanguage();
        int index = ArrayUtils.indexOf(codes, language);
        if (index < 0) index = 0;
        preference.setValueIndex(index);
        String name = displayNames[index];
        preference.setSummary(name);
        return name;
    }
}
