/*
 * Leaf activity that hosts a MarketsWebAppContainerFragment built from the launch intent's extras.
 * It opts in to layout-change handling and chooses a plain title layout, with or without a back
 * button, depending on openInRoot.
 */
package cylerel.activity.webdrv.restapiwebapp.markets;

import cylerel.activity.webdrv.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import cylerel.app.R;

public final class MarketsWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<MarketsWebAppContainerFragment> {
    @Override public MarketsWebAppContainerFragment createFragment() {
        MarketsWebAppContainerFragment frag = new MarketsWebAppContainerFragment();
        frag.setArguments(getIntent().getExtras());
        return frag;
    }

    @Override
    public boolean allowOnLayoutChanged() {
        return true;
    }

    @Override
   public int customTitleLayoutId() {
      // Root screens get window_title_default; any other screen gets window_title_default_back.
      return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
   }
}
