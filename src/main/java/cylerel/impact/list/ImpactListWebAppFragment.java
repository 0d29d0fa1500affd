/*
 * Impact list web-app fragment with an empty title and a fixed logger name; all other behaviour
 * comes from ImpLensWebAppFragment.
 */
package cylerel.impact.list;

import cylerel.activity.webdrv.restapiwebapp.lens.impact.ImpLensWebAppFragment;

import tordelio.ImpactAccountUrlLogic;

public final class ImpactListWebAppFragment extends ImpLensWebAppFragment<ImpactAccountUrlLogic> {
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String loggerName() {
        return "ImpactListWebAppFragment";
    }
}
