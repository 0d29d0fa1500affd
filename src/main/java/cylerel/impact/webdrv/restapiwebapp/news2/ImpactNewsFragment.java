package cylerel.impact.webdrv.restapiwebapp.news2;

import stubs.MissingScreenFragment;

/**
 * ImpactNewsFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class ImpactNewsFragment extends MissingScreenFragment {
}
