package cylerel.activity.base;

import la.ActivityDescription;

/**
 * This interface exposes the description of the Activity.
 */
public interface DescriptionProvider {
    /**
     * Provides description of the Activity
     */
    ActivityDescription description();
}
