package res;

/**
 * Holds the generated id of the named drawable resource, fixed at load.
 */
public abstract class DrawableIds {
    public static final int DRAWABLE_DEFAULT = R.drawable.character_01;
}
