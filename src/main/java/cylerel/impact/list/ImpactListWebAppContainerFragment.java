/*
 * Supplies an ImpactListWebAppFragment as the child web-app fragment of an impact lens container.
 * This container's own arguments are passed to the child unchanged.
 */
package cylerel.impact.list;

import cylerel.activity.webdrv.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import cylerel.impact.lens.imp.ImpactImpLensContainerFragment;

import tordelio.ImpactAccountUrlLogic;

public final class ImpactListWebAppContainerFragment extends ImpactImpLensContainerFragment {
    @Override
    public ImpLensWebAppFragment<ImpactAccountUrlLogic> createChildWebAppFragment() {
        ImpactListWebAppFragment result = new ImpactListWebAppFragment();
        result.setArguments(getArguments());
        return result;
    }
}
