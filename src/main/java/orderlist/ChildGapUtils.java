package orderlist;

/** The indent of a child order row: one gap per level below its top parent. */
public final class ChildGapUtils {
    private ChildGapUtils() {
    }

    public static int computeGapWidth(int childLevel, int gapWidth) {
        return Math.max(0, childLevel) * gapWidth;
    }
}
