package cylerel.shared.activity.login;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language: the current locale's language code, and applying the default locale to a
 * context's resources (a WebView resets it when it is first created).
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static String currentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static void applyLocale(Context context) {
        if (context == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (locale.equals(config.getLocales().get(0))) {
            return;
        }
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
