/*
 * Supplies the activity feature object that serves as the FYI fragment.
 */
package cylerel.shared.fyi;

import cylerel.activity.base.ActivityFeatures;

public interface FyiFragmentProvider {
    ActivityFeatures fyiFragment();
}
