package imaging;

/**
 * Aspect ratio checks for fitting an image into a view.
 */
public final class ImageAspectUtils {
    /** Largest relative difference of the width/height ratios that still counts as the same shape. */
    public static final double ASPECT_TOLERANCE = 0.1;

    private ImageAspectUtils() {
    }

    /**
     * True when the image has about the view's shape (width/height ratios within ASPECT_TOLERANCE),
     * so scaling it into the view keeping its aspect leaves little empty space. Empty sizes do not fit.
     */
    public static boolean fitsAspect(int imageW, int imageH, int viewW, int viewH) {
        if (imageW <= 0 || imageH <= 0 || viewW <= 0 || viewH <= 0) {
            return false;
        }
        double imageRatio = (double) imageW / imageH;
        double viewRatio = (double) viewW / viewH;
        return Math.abs(imageRatio - viewRatio) <= ASPECT_TOLERANCE * viewRatio;
    }
}
