/*
 * Names three theme attribute ids from the generated R class as constants.
 */
package res;

import cylerel.app.R;

public abstract class AttrIds {
    public static final int ATTR_FIRST = R.attr.pnlColor;
    public static final int ATTR_SECOND = R.attr.tooltipBackground;
    public static final int ATTR_THIRD = R.attr.tooltipTextColor;
}
