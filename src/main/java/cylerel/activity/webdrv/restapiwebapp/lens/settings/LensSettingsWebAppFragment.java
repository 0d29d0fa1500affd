/*
 * Concrete lens settings fragment that picks its subscription from the current lens. Lens.FIN gets
 * a FinLensSubscription; every other lens, and the case where no lens resolves, gets a
 * TordeLioUrlLogic.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.settings;

import finlens.FinLensSubscription;

import android.os.Bundle;

import app.web.settings.NativeWebAppFragment;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

import tordelio.TordeLioUrlLogic;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<NativeWebAppFragment> {

	@Override
	public NativeWebAppFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
			WebAppUrlData urlData) {
		Lens lens = getCurrentLens();
		NativeWebAppFragment instance = null;
		// The comparison is by reference, so a null lens from getCurrentLens takes the
		// TordeLioUrlLogic branch.
		if (lens == Lens.FIN) {
		    instance = new FinLensSubscription(key, urlData);
		} else {
		    instance = new TordeLioUrlLogic(key, urlData);
		}
		return instance;
	}


	/**
	 * The bundle becomes the arguments that getCurrentLens and the base web app fragment read
	 * from.
	 */
	public static LensSettingsWebAppFragment getInstance(final Bundle arg) {
	    LensSettingsWebAppFragment rv = new LensSettingsWebAppFragment();
		rv.setArguments(arg);		
		return rv;
	}

	@Override
	public String loggerName() {
		return "LensSettingsWebAppFragment";
	}
	
}
