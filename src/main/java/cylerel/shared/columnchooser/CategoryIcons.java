package cylerel.shared.columnchooser;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;
import java.util.Map;

/**
 * The column chooser's category icons, loaded once and kept. They depend on the theme, the
 * contrast and the tick colours, so changing any of these resets the cache.
 */
public final class CategoryIcons {

    public static final CategoryIcons INSTANCE = new CategoryIcons();

    private final Map<Integer, Drawable> m_icons = new HashMap<>();

    private CategoryIcons() {
    }

    /**
     * The icon of that drawable resource, loaded on first use; null when there is none.
     */
    public synchronized Drawable get(Context context, int drawableRes) {
        Drawable icon = m_icons.get(drawableRes);
        if (icon == null && drawableRes != 0) {
            icon = AppCompatResources.getDrawable(context, drawableRes);
            if (icon != null) {
                m_icons.put(drawableRes, icon);
            }
        }
        return icon;
    }

    /**
     * The icon a category key names (the drawable resource of that name), loaded once; null when the key is
     * empty or names no drawable.
     */
    public static Drawable getIcon(Context context, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        int res = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        return INSTANCE.get(context, res);
    }

    public synchronized void reset() {
        m_icons.clear();
    }
}
