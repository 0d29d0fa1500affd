package theme;

import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Color;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * Colours code draws with directly. textColor and background follow the app theme once init has
 * run; the others are fixed: the two tones of the loading placeholder and its text (a separate set
 * for test builds), and the defaults for order type and price cells whose server colour is missing.
 */
public final class ThemeColors {
    public static final int DUMMY_COLOR_A = 0xFFE0E0E0;
    public static final int DUMMY_COLOR_B = 0xFFF5F5F5;
    public static final int DUMMY_COLOR_A_TEST = 0xFFE0E8F0;
    public static final int DUMMY_COLOR_B_TEST = 0xFFF0F5FA;
    public static final int TEXT_COLOR = 0xFF757575;
    public static final int TEXT_COLOR_TEST = 0xFF5C6B7A;
    public static final int DEFAULT_TYPE_COLOR = Color.GRAY;
    public static final int DEFAULT_PRICE_COLOR = Color.BLACK;

    public static volatile int textColor = Color.BLACK;
    public static volatile int background = Color.WHITE;

    private ThemeColors() {
    }

    /** Reads the text and background colours of the app theme. */
    public static void init() {
        Application app = BaseTwsPlatform.s_app;
        if (app == null) {
            return;
        }
        TypedArray a = app.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.colorBackground});
        try {
            textColor = a.getColor(0, textColor);
            background = a.getColor(1, background);
        } finally {
            a.recycle();
        }
    }

    /** A server colour as "#RRGGBB", "RRGGBB" or "#AARRGGBB"; anything unreadable gives DEFAULT_TYPE_COLOR. */
    public static int parseColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return DEFAULT_TYPE_COLOR;
        }
        String c = color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return DEFAULT_TYPE_COLOR;
        }
    }
}
