/*
 * Maps colour names to ids in the app's generated R class. Each field holds an id, not an ARGB
 * value, so code must resolve it through a Context or Resources. That lookup picks the value for
 * the current configuration, such as night mode.
 */
package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the colour of that name.
 */
public abstract class ColorIds {
    public static final int HIGHLIGHT_COLOR = R.color.HIGHLIGHT_COLOR;
    public static final int O = R.color.O;
    /**
     * Y0 here and y0 at the end are two separate colour resources, since resource names and Java
     * fields are both case-sensitive.
     */
    public static final int Y0 = R.color.Y0;
    public static final int accountChooserColor = R.color.accountChooserColor;
    public static final int askColor = R.color.askColor;
    public static final int bidColor = R.color.bidColor;
    /**
     * ColorIds2 holds complianceIcon and complianceIconTinted, and each of them is a resource of
     * its own apart from this one.
     */
    public static final int complianceIconTint = R.color.complianceIconTint;
    public static final int conditions_label = R.color.conditions_label;
    public static final int conditions_value = R.color.conditions_value;
    public static final int default_dotted_color = R.color.default_dotted_color;
    public static final int default_text = R.color.default_text;
    public static final int disabledTint = R.color.disabledTint;
    public static final int disabledTintIbKey = R.color.disabledTintIbKey;
    public static final int divider_background = R.color.divider_background;
    public static final int hintText = R.color.hintText;
    public static final int in_the_money_color = R.color.in_the_money_color;
    public static final int linkColor = R.color.linkColor;
    public static final int negative = R.color.negative;
    public static final int placeholderText = R.color.placeholderText;
    public static final int positive = R.color.positive;
    public static final int progressDialogTheme = R.color.progressDialogTheme;
    public static final int r0 = R.color.r0;
    public static final int s3 = R.color.s3;
    public static final int selected_text = R.color.selected_text;
    public static final int t2 = R.color.t2;
    public static final int textColor = R.color.textColor;
    public static final int u2 = R.color.u2;
    /**
     * This differs from Y0 above only in the case of its name, so a typo in case silently picks
     * the other colour.
     */
    public static final int y0 = R.color.y0;
}
