/*
 * Builds the host fragment for enabling a user by session id, taking its arguments from a view
 * intent's URI or from a bundle stored under ARGUMENTS by the static starters. When the feature
 * gate or the argument lookup fails, the activity finishes but still returns a fragment built from
 * a null session id, so the caller always gets an instance.
 */
package cylerel.activity.ibkey.enableuser.sessionid;

import IBKeyApi.IPlatformAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import control.ControlFlags;

import api.ApiHolder;

import cylerel.activity.ibkey.IbKeyActivity;
import cylerel.activity.ibkey.enableuser.IbKeyEnableUserActivity;

public class IbKeySIdEnableUserActivity extends IbKeyActivity<IbKeySIdEnableUserHostFragment> {

    /**
     * Extra key that the static starters write the prepared bundle under and that the
     * explicit-intent branch reads back.
     */
    private static final String ARGUMENTS = "cylerel.activity.ibkey.enableuser.sessionid.Arguments";

    @Override
    public IbKeySIdEnableUserHostFragment createHostFragment() {
        Bundle showArgs = null;

        LOG.debug("IbKeySIdEnableUserActivity.createController(...)");

        IPlatformAccessor platformAccessor = ApiHolder.instance().platformAccessor();
        // Java binds && tighter than ||, so this reads as (opened in root and allowed from menu)
        // or allowed in general; the second flag alone is enough to proceed.
        if (openInRoot() && ControlFlags.isSIdEnableUserAllowedFromMenu(platformAccessor) || ControlFlags.isSIdEnableUserAllowed(platformAccessor)) {
            // A view action means a link launched the activity, so the arguments come from the
            // intent data URI instead of an extra.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri uri = getIntent().getData();
                LOG.debug("IbKeySIdEnableUserActivity.createController(...) Implicit intent - uri = " + uri);
                showArgs = IbKeySIdEnableUserHostFragment.createBundle(uri);
            } else {
                LOG.debug("IbKeySIdEnableUserActivity.createController(...) - Explicit Intent");
                showArgs = getIntent().getBundleExtra(ARGUMENTS);
                if (showArgs == null) {
                    LOG.err("IbKeySIdEnableUserActivity isn't started by Implicit Intent and doesn't have arguments in Intent.");
                }
            }
        } else {
            if (openInRoot()) {
                LOG.warning("IB Key/EnableUser via SessionId is started from NavMenu, but it isn't allowed by AllowedFeatures");
            } else {
                LOG.warning("IB Key/EnableUser via SessionId is started (NOT from NavMenu), but it isn't allowed.");
            }
        }

        // Reached when the gate failed, the explicit intent lacked the extra, or the URI gave no
        // bundle; finish() is only a request, so a fragment must still be returned.
        if (showArgs == null) {
            finish();
            showArgs = IbKeySIdEnableUserHostFragment.createBundle((String)null);
            LOG.warning("IB Key/EnableUser via SessionId is started, but it is not supported or missing data to start. Finishing.");
        }

        IbKeySIdEnableUserHostFragment fragment = new IbKeySIdEnableUserHostFragment();
        fragment.setArguments(showArgs);

        return fragment;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }

    /**
     * Returns null when the URI yields no bundle, so callers must check before starting.
     */
    public static Intent createStartIntent(Context context, Uri uri) {
        Bundle args = IbKeySIdEnableUserHostFragment.createBundle(uri);
        if (args != null) {
            Intent intent = new Intent(context, IbKeySIdEnableUserActivity.class);
            intent.putExtra(ARGUMENTS, args);
            return intent;
        }
        return null;
    }

    /**
     * Unlike createStartIntent, this stores the bundle without a null check and starts the
     * activity at once.
     */
    public static void startSIdEnableUseActivity(Fragment fragment, String sessionId) {
        Intent intent = new Intent(fragment.requireContext(), IbKeySIdEnableUserActivity.class);
        intent.putExtra(ARGUMENTS, IbKeySIdEnableUserHostFragment.createBundle(sessionId));
        fragment.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setTitle(IbKeyEnableUserActivity.getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }
}
