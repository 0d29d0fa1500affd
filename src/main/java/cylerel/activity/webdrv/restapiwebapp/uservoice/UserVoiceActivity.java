/*
 * Opens the REST-API web app screen with no launch-time URL data. prepareStartIntent builds a
 * transparent-mode intent carrying an empty WebAppUrlData, and createFragment passes those intent
 * extras to the new fragment as its arguments.
 */
package cylerel.activity.webdrv.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.shared.web.WebAppUrlData;

public class UserVoiceActivity extends RestWebAppActivity<UserVoiceFragment> {
	@Override
	public UserVoiceFragment createFragment() {
		UserVoiceFragment fragment = new UserVoiceFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	public static Intent prepareStartIntent(Context ctx) {
		Intent intent = new Intent(ctx, UserVoiceActivity.class);
		intent.putExtra("cylerel.activity.transparent", true);
		intent.putExtra("cylerel.activity.webapp.url.data", new WebAppUrlData());
		return intent;
	}

	@Override
	public boolean enableImpactTradeLaunchpad() {
		return false;
	}
}
