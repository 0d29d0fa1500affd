package cylerel.shared.web;

import android.content.Context;

import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.util.DarkThemeChecker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Web app options read afresh each time a page is injected (JsInjector puts them into $app.option):
 * theme, language and time zone of the device now, the same ones the discover handshake sends.
 */
public enum DynamicWebAppParams {
    THEME("theme"),
    LANG("lang"),
    TIME_ZONE("tz");

    private final String m_paramName;

    DynamicWebAppParams(String paramName) {
        m_paramName = paramName;
    }

    public String paramName() {
        return m_paramName;
    }

    public Object value(Context context) {
        switch (this) {
            case THEME:
                return DarkThemeChecker.getThemeName(context);
            case LANG:
                return LanguageManager.getCurrentLanguageCode();
            default:
                return TimeZone.getDefault().getID();
        }
    }

    public static Map<DynamicWebAppParams, Object> asMap(Context context) {
        Map<DynamicWebAppParams, Object> map = new LinkedHashMap<>();
        for (DynamicWebAppParams p : values()) {
            map.put(p, p.value(context));
        }
        return map;
    }
}
