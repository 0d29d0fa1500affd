/*
 * Renders the impact lens as a REST/SSO web app inside a retained fragment whose subscription is
 * an ImpactAccountUrlLogic tied to the account selected at creation. The lifecycle logic
 * suppresses the normal workflow so it starts only through runPostponedWorkflow. Privacy mode is
 * supported, but its toggle is turned off for pages flagged with a long disclosure. The activity's
 * config items are appended to the inherited list. When a screen returns with the refresh request
 * code and the page is loaded, a refresh action is posted to the web app before the base result
 * handling runs.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import control.Control;
import control.ControlFlags;

import cylerel.activity.base.ActivityStateMode;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.FragmentLifecycleLogic;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;
import cylerel.shared.web.WebPageFlag;

import tordelio.ImpactAccountUrlLogic;

import java.util.List;

import screen.ActivityUtils;

import org.json.JSONException;

import strings.ResourceStrings;

import webdrv.WebAppType;

public class ImpLensWebAppFragment<Subs extends ImpactAccountUrlLogic> extends RestWebAppFragment<Subs> 
		implements PageConfigProvider {
	
	@Override
	public FragmentLifecycleLogic createFragmentLogic() {
		// runWorkflow is overridden to do nothing, so the inherited workflow does not start on its
		// own. runPostponedWorkflow calls the base runWorkflow, which makes that call the only
		// start point.
		return new FragmentLifecycleLogic(this) {
			//do not go through super workflow
			@Override
			public void runWorkflow() {	}

            @Override
            public void runPostponedWorkflow() {
                super.runWorkflow();
            }
        };
	}


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps this fragment object and its fields across configuration
        // changes such as rotation, instead of recreating it.
        setRetainInstance(true);
    }
	
	@Override
	public WebAppType webappType() {
		return WebAppType.RestApi_SSO;
	}
	
	@Override
	public Subs newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
			WebAppUrlData urlData) {
		// Binds the subscription to whatever account is selected when this runs. The cast to Subs
		// is unchecked.
		return (Subs)new ImpactAccountUrlLogic(key, urlData, Control.getInstance().getSelectedAccount());
	}


	/**
	 * The bundle set here is what isPrivacyModeToggleEnabled reads the WebAppUrlData from.
	 */
	public static ImpLensWebAppFragment<ImpactAccountUrlLogic> getImpDashFragmentInstance(final Bundle arg) {
		final ImpLensWebAppFragment<ImpactAccountUrlLogic> rv = new ImpLensWebAppFragment<ImpactAccountUrlLogic>();
		rv.setArguments(arg);		
		return rv;
	}

	
	@Override
	public String loggerName() {
		return "ImpLensWebAppFragment";
	}
	
	@Override
	public String getTitle() {
		return ResourceStrings.getString(R.string.IMPACT_LENS);
	}

	@Override
	public int getWebDrivenLayout() {
		return R.layout.scrolling_web_driven_layout;
	}
	
	@Override
	public boolean privacyModeSupport() {
		return true;
	}
	
	@Override
    public boolean isPrivacyModeToggleEnabled() {
	    WebAppUrlData urlData = WebHtmlUtil.getWebAppUrlData(getArguments());
	    // Only pages with the long-disclosure flag force the toggle off. Null url data, or a page
	    // without the flag, falls through to the inherited decision.
	    if (urlData != null && WebPageFlag.hasLongDisclosure(urlData.pageFlags())) {
	        return false;
        }
        return super.isPrivacyModeToggleEnabled();
    }
	
	@Override
	public boolean supportsAccountChange() {
		return true;
	}
	
	@Override
	public boolean configItemsPresent() {
		// Items count as present when either the base finds some or the CONFIG_ITEMS control flag
		// reports enabled.
		return super.configItemsPresent() || ControlFlags.CONFIG_ITEMS.isEnabled(true);
	}
	
	@Override
	public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> rv = super.configItemsList();
		// Adds activity-level items into the same list that super returned. The cast requires the
		// host activity to be a BaseActivity.
		ActivityUtils.addConfigItems((BaseActivity)getActivity(), rv);
		return rv;
	}
	
	@Override
	public ActivityStateMode backPressActionForLoadedWebApp() {
		return ActivityStateMode.HIDDEN;
	}

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The refresh message is sent only once the page has loaded. super still runs for every
        // request code.
        if (requestCode == RequestCodes.REFRESH_WEB_APP && pageLoaded() ) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

}
