package res;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the drawable of that name (file resources lower-cased).
 */
public abstract class Drawables {
    public static final int WARNING_ICON = R.drawable.warning_icon;
}
