package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the style of that name.
 */
public abstract class StyleIds {
    public static final int darkTheme = R.style.darkTheme;
    public static final int lightTheme = R.style.lightTheme;
}
