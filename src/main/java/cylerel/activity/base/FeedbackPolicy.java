/*
 * Feedback is allowed by default exactly when ControlFlags enables it globally.
 */
package cylerel.activity.base;

import control.ControlFlags;

public interface FeedbackPolicy {
    default boolean allowFeedback() {
        return ControlFlags.isFeedbackEnabled();
    }
}
