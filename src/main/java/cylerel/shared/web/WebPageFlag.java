/*
 * Named string keys that mark options of a web page, with static helpers that work on lists of
 * those keys. addFlag returns a new list with a key added once. containsFlag and the checks built
 * on it search the list for an entry whose text contains the key.
 */
package cylerel.shared.web;

import java.util.ArrayList;
import java.util.List;

import utils.LogUtils;

public class WebPageFlag {
    public static final WebPageFlag longDisclosure = new WebPageFlag("long_disclosure");
    public static final WebPageFlag ignoreSafeArea = new WebPageFlag("ignore_safe_area");
    public static final WebPageFlag highlightNavItem = new WebPageFlag("highlight_nav_item");
    public static final WebPageFlag hideToolbar = new WebPageFlag("hide_toolbar");

    public final String key;

    public WebPageFlag(String key) {
        this.key = key;
    }

    /**
     * Returns a copy of the list with the flag's key added if it is not there yet.
     */
    public static List addFlag(List wlist, WebPageFlag flag) {
        List result = new ArrayList();
        // A null input list gives a list with just the new key; the input list is never changed.
        if (wlist != null) result.addAll(wlist);
        // Duplicates are found by exact string equality here, unlike containsFlag, which matches
        // substrings.
        if (!result.contains(flag.getKey())) {
            result.add(flag.getKey());
        }
        return result;
    }

    public static boolean lacksLongDisclosure(List list) {
        return !containsFlag(longDisclosure, list);
    }

    /**
     * Matches when any entry contains the key as a substring, so "x_hide_toolbar_y" counts as
     * hide_toolbar. Entries must be Strings, and a null or empty list gives false.
     */
    public static final boolean containsFlag(WebPageFlag flag, List param) {
        if (LogUtils.isNotEmpty(param)) {
            for (Object tmp : param) {
                final String url = (String) tmp;
                if (url.contains(flag.key)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean hasLongDisclosure(List command) {
        return WebPageFlag.containsFlag(WebPageFlag.longDisclosure, command);
    }

    /**
     * True only when ignore_safe_area is present and long_disclosure is absent; a list with both
     * keys gives false.
     */
    public static boolean hasIgnoreSafeAreaOnly(List command) {
        if (WebPageFlag.containsFlag(WebPageFlag.longDisclosure, command)) {
            return false;
        } else {
            return WebPageFlag.containsFlag(WebPageFlag.ignoreSafeArea, command);
        }
    }

    public String getKey() {
        return key;
    }
}
