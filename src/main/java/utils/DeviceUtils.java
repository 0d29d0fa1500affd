package utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import strings.ResourceStrings;
import util.StringUtils;

/** Device and build facts, and small text helpers (amounts with currency, inline icons). */
public class DeviceUtils {

    public static final DeviceUtils instance = new DeviceUtils();

    /** The text in a title that stands for an inline icon (see replaceWithDrawable). */
    public static String ICON_PLACEHOLDER = " X ";

    public static DeviceUtils instance() {
        return instance;
    }

    /** True for a debuggable build of the app. */
    public boolean isDebugBuild() {
        Context context = ResourceStrings.context();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Appends the action text to the title in bold. */
    public void applyActionSpan(SpannableStringBuilder text, String title, String actionText) {
        if (StringUtils.isEmpty(actionText)) {
            return;
        }
        if (text.length() > 0) {
            text.append(' ');
        }
        int start = text.length();
        text.append(actionText);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Shows the drawable in place of the icon placeholder of the title. */
    public void replaceWithDrawable(SpannableStringBuilder text, Drawable drawable, String title) {
        if (drawable == null || title == null) {
            return;
        }
        int at = title.indexOf(ICON_PLACEHOLDER);
        if (at < 0 || at + ICON_PLACEHOLDER.length() > text.length()) {
            return;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // keep the spaces around the icon
        int iconStart = at + 1;
        int iconEnd = at + ICON_PLACEHOLDER.length() - 1;
        text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), iconStart, iconEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** "12.50 USD"; the value alone without currency, "" without value. */
    public static String withCurrency(String currency, String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        return StringUtils.isBlank(currency) ? value : value + " " + currency;
    }

    public static String formatWithCurrency(String currency, String value) {
        return withCurrency(currency, value);
    }
}
