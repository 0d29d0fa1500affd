package cylerel.activity.base;

/**
 * Adds toolbar feedback controls on top of the inherited allowFeedback default.
 */
public interface FeedbackCapable extends FeedbackPolicy {
    /**
     * Should the send feedback button appear on the toolbar?
     *
     * @return {@code true} if yes, {@code false} otherwise
     */
    boolean showFeedbackButton();

    /**
     * Sets up the feedback listeners.
     */
    void setupFeedbackListeners();
}
