package strings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import localization.ContractStrings;

/**
 * Static access to the app's resources (strings, dimensions, colours, drawables) once the
 * application has called {@link #init(Context)}. Format methods fill the arguments in and then
 * resolve the app-name placeholders (${mobileTws} and the like) in the result.
 */
public class ResourceStrings {

    private static Context s_context;

    private ResourceStrings() {
    }

    public static void init(Context context) {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context context() {
        return s_context;
    }

    private static Resources res() {
        return s_context != null ? s_context.getResources() : Resources.getSystem();
    }

    // ---- strings ----

    public static String getString(int id) {
        return res().getString(id);
    }

    public static String get(int id) {
        return getString(id);
    }

    public static String getString(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String format(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String formatString(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String getFormatted(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String getStringFormatted(int id, Object... args) {
        return formatResolved(id, args);
    }

    public static String getStringWithArgs(int id, Object... args) {
        return formatResolved(id, args);
    }

    /** The string with the given placeholder tokens (e.g. "${mobileTws}") resolved. */
    public static String getStringWithToken(int id, String token) {
        return formatResolved(id, token);
    }

    public static String getStringWithParam(int id, String token) {
        return formatResolved(id, token);
    }

    public static String getStringReplaced(int id, String token) {
        return formatResolved(id, token);
    }

    public static String getStringWithPlaceholder(int id, String token) {
        return formatResolved(id, token);
    }

    public static String getStringWithPlaceholders(int id, String... tokens) {
        return formatResolved(id, (Object[]) tokens);
    }

    /**
     * Fills %-style arguments in (when the text has any) and resolves the placeholders both
     * in the arguments and in the text.
     */
    private static String formatResolved(int id, Object... args) {
        String text = getString(id);
        if (args != null && args.length > 0 && text.indexOf('%') >= 0) {
            Object[] resolved = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                resolved[i] = args[i] instanceof String ? ContractStrings.replaceAppNames((String) args[i]) : args[i];
            }
            try {
                text = String.format(text, resolved);
            } catch (java.util.IllegalFormatException e) {
                // not a format string: keep the text as it is
            }
        }
        return ContractStrings.replaceAppNames(text);
    }

    // ---- numbers and dimensions ----

    public static int getInteger(int id) {
        return res().getInteger(id);
    }

    /** An integer resource, or the pixel size when the id names a dimension. */
    public static int getInt(int id) {
        try {
            return res().getInteger(id);
        } catch (Resources.NotFoundException e) {
            return res().getDimensionPixelSize(id);
        }
    }

    public static float getDimension(int id) {
        return res().getDimension(id);
    }

    public static float getDimenFloat(int id) {
        return res().getDimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return res().getDimensionPixelSize(id);
    }

    public static int dimensionPixelSize(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimen(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimensionPx(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimenPixels(int id) {
        return getDimensionPixelSize(id);
    }

    /** The values of an array resource of dimensions or numbers, as floats. */
    public static float[] getFloatArray(int id) {
        TypedArray array = res().obtainTypedArray(id);
        try {
            float[] result = new float[array.length()];
            for (int i = 0; i < result.length; i++) {
                android.util.TypedValue v = array.peekValue(i);
                if (v != null && v.type == android.util.TypedValue.TYPE_DIMENSION) {
                    result[i] = array.getDimension(i, 0);
                } else if (v != null && v.type == android.util.TypedValue.TYPE_STRING) {
                    result[i] = Float.parseFloat(String.valueOf(v.string));
                } else {
                    result[i] = array.getFloat(i, 0);
                }
            }
            return result;
        } finally {
            array.recycle();
        }
    }

    // ---- colours and drawables ----

    public static int getColor(int id) {
        return s_context != null ? ContextCompat.getColor(s_context, id) : res().getColor(id, null);
    }

    public static Drawable getDrawable(int id) {
        return s_context != null ? ContextCompat.getDrawable(s_context, id) : res().getDrawable(id, null);
    }
}
