package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the array of that name.
 */
public abstract class ArrayIds {
    public static final int alraFenFontSizes = R.array.alraFenFontSizes;
}
