package utils;

/** The notice of a deprecated feature. */
public class DeprecationUtils {

    /** Key of the notice's "learn more" link in the feature config. */
    public static final String LEARN_MORE_LINK = "deprecation_learn_more";

    private DeprecationUtils() {
    }

    /** The server gave a "learn more" link for the notice. */
    public static boolean hasLearnMoreLink() {
        String link = FeaturesHelper.getInstance().link(LEARN_MORE_LINK);
        return link != null && !link.isEmpty();
    }
}
