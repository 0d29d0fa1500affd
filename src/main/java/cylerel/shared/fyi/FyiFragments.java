/*
 * Adds the bulletin and twsPush fragment accessors to the FYI fragment provider.
 */
package cylerel.shared.fyi;

import cylerel.activity.base.ActivityFeatures;

public interface FyiFragments extends FyiFragmentProvider {
    ActivityFeatures bulletinFragment();
    ActivityFeatures twsPushFragment();
}
