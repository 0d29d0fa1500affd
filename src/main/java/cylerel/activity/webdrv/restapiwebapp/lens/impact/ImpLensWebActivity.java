/*
 * Hosts an ImpactImpLensContainerFragment as this leaf activity's fragment and hands it the
 * launching intent's extras as arguments. The title bar layout depends on whether the activity was
 * opened in the root.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.impact;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.webdrv.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import cylerel.activity.webdrv.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import cylerel.app.R;
import cylerel.impact.lens.imp.ImpactImpLensContainerFragment;

public class ImpLensWebActivity<Frag extends BaseContainerForWebAppWithAccountSelector> 
	extends BaseLeafWebActivityAccountSelectorAware<Frag> {

	@Override public Frag createFragment() {
		ImpactImpLensContainerFragment frag = new ImpactImpLensContainerFragment();
		frag.setArguments(getIntent().getExtras());
		return (Frag) frag;
	}

	public static Intent getStartIntent(Context ctx) {
        // The intent carries no extras, so Intent.getExtras returns null and createFragment sets
        // null arguments unless the caller adds extras.
        return new Intent(ctx, ImpLensWebActivity.class);
    }

    @Override
    public int customTitleLayoutId() {
        // Root screens get window_title_privacy_3dot; any other screen gets
        // window_title_privacy_back.
        return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back;
    }

}
