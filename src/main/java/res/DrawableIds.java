/*
 * Constants for two drawable resource ids from the generated R class.
 */
package res;

import cylerel.app.R;

public abstract class DrawableIds {
    public static final int DRAWABLE_DEFAULT = R.drawable.character_01;
    public static final int rate_arrow = R.drawable.rate_arrow;
}
