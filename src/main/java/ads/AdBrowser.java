package ads;

/** Browses the ad images an ad screen pages through (BaseAdImageActivity.getAdBrowser). */
public interface AdBrowser {
}
