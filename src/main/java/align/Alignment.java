package align;

import android.view.Gravity;

/**
 * How a column aligns its cells relative to the gravity it was made with.
 */
public enum Alignment {
    /** The column's own gravity. */
    DEFAULT,
    /** The mirrored gravity: start becomes end, left becomes right, and back. */
    ALTERNATE,
    /** Always left: the horizontal gravity is replaced with LEFT. */
    LEFT;

    public int apply(int gravity) {
        if (this == DEFAULT) {
            return gravity;
        }
        if (this == LEFT) {
            return (gravity & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.LEFT;
        }
        int horizontal = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        int mirrored;
        switch (horizontal) {
            case Gravity.START: mirrored = Gravity.END; break;
            case Gravity.END: mirrored = Gravity.START; break;
            case Gravity.LEFT: mirrored = Gravity.RIGHT; break;
            case Gravity.RIGHT: mirrored = Gravity.LEFT; break;
            default: mirrored = horizontal;
        }
        return (gravity & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | mirrored;
    }
}
