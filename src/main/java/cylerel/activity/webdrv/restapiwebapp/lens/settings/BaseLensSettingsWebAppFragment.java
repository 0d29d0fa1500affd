/*
 * Base fragment for lens settings pages loaded as REST/SSO web apps. It resolves the current Lens
 * from the code name in the web app init data. The title comes from the subscription's subtitle,
 * then the lens settings title, then an empty string.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.settings;

import app.web.settings.NativeWebAppFragment;

import cylerel.activity.base.ToolbarAccessor;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.web.Lens;

import webdrv.WebAppType;

public abstract class BaseLensSettingsWebAppFragment<SubsT extends NativeWebAppFragment> 
		extends RestWebAppFragment<SubsT> {

    public Lens getCurrentLens() {
        // Returns whatever Lens.byCodeName yields for the stored code name. Callers here treat
        // null as no lens.
        return Lens.byCodeName(webappInitData().lensCodeName());
    }
    
    @Override
	public String getTitle() {
		// The cast is needed because the inherited getSubscription return type is not
		// NativeWebAppFragment.
		NativeWebAppFragment subs = (NativeWebAppFragment) getSubscription();
		String titleText = null;
		if(subs != null) {
			titleText = subs.getSubtitle();
		}

        final Lens lens = getCurrentLens();
        if(titleText == null) {
			// A non-null subtitle always wins. Without one and without a lens, the title is ""
			// rather than null.
			titleText = (lens != null) 
			        ? lens.settingsTitle() : "";
		}

        return titleText; 
	}
    
	public void setupTitle(String title) {
	    ToolbarAccessor a = twsToolbarAccessor();
	    // Without a toolbar accessor, the title is left unchanged.
	    if (a != null) {
	        a.setTitle(title, getTitleView());
	    }
	}
	
	@Override
	public WebAppType webappType() {
		return WebAppType.RestApi_SSO;
	}
}
