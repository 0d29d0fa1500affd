package utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * The app's texts as shown (in the current language) mapped to their resource names: settings
 * rows are tagged with the name as their test automation id (BasePreferenceFragment), so tests
 * find a row whatever the language. reload() reads the texts again (after the language changed).
 */
public class MobileToApiMap {
    public static final Map<String, String> MAPPING = new ConcurrentHashMap<>();

    static {
        reload();
    }

    public static void reload() {
        Context context = BaseTwsPlatform.s_app;
        if (context == null) {
            return;
        }
        MAPPING.clear();
        for (Field field : cylerel.app.R.string.class.getFields()) {
            try {
                String text = context.getString(field.getInt(null));
                if (text != null && !text.isEmpty()) {
                    MAPPING.putIfAbsent(text, field.getName());
                }
            } catch (Exception e) {
                LogUtils.logError("MobileToApiMap: " + field.getName() + ": " + e);
            }
        }
    }
}
