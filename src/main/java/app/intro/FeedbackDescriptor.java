/*
 * Base for feedback intro descriptors, which pass a null id up, plus a tag-suffix helper.
 */
package app.intro;

import cylerel.shared.intro.IntroDescriptor;

public abstract class FeedbackDescriptor extends IntroDescriptor {

    protected FeedbackDescriptor() {
        super(null);
    }

    /**
     * Idempotent: "Tag" becomes "Tag_andr_fi", and "Tag_andr_fi" is returned unchanged.
     */
    public static String withFeedbackSuffix(String originalTag) {
        if (!originalTag.endsWith("_andr_fi")) {
            return originalTag + "_andr_fi";
        }
        return originalTag;
    }

}
