package images;

import java.io.IOException;

/**
 * The result of an image subscription (cylerel.activity.image.ImageSubscription.getResult()).
 * {@link #ERROR} is the failure reported when no image can be supplied.
 */
public class ImageResult {
    public static final IOException ERROR = new IOException("No image available");
}
