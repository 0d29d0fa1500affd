package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the colour of that name.
 */
public abstract class ColorResIds {
    public static final int D = R.color.D;
    public static final int F = R.color.F;
    public static final int defaultText = R.color.defaultText;
    public static final int default_background = R.color.default_background;
    public static final int selected_background = R.color.selected_background;
    public static final int wheelShadowEnd = R.color.wheelShadowEnd;
    public static final int wheelShadowStart = R.color.wheelShadowStart;
}
