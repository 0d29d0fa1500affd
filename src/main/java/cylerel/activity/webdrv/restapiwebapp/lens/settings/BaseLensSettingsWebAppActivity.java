/*
 * Base activity for lens settings web apps: it uses a back-only title bar, turns off the impact
 * trade launchpad and feature intro, and leaves fragment creation to subclasses. While
 * WatchlistToCcpStorageMgr reports unsaved changes, finishing is delayed. A progress dialog is
 * shown, the storage is flushed, and the base finish runs from the flush callback.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.settings;

import toast.AsyncToast;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppActivity;
import cylerel.app.R;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.ui.ProgressDialogFragment;

import onboarding.FirstTimeBottomSheetItem;

public abstract class BaseLensSettingsWebAppActivity<Frag extends BaseLensSettingsWebAppFragment> 
    extends RestWebAppActivity<Frag> {

    @Override
    public abstract Frag createFragment();
    
    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
    
    @Override
    public boolean allowFeatureIntro() {
        return false;
    }
    
    @Override
    public void finishWebAppActivity() {
        // Calls made once the activity is destroyed or already finishing are ignored, so a
        // repeated call neither starts a second flush nor finishes twice.
        if (!states().isDestroyed() && !isFinishing()) {
    
            // wait for the pending watchlist storage to complete before closing
            if(WatchlistToCcpStorageMgr.hasUnsavedChanges){
                final ProgressDialogFragment progressDialog = new ProgressDialogFragment();
                progressDialog.init(false, null);
                // The dialog is attached to the hosted fragment's child fragment manager under the
                // tag PROGRESS.
                progressDialog.show(fragment().getFragment().getChildFragmentManager(), "PROGRESS");
                // Success and failure are handled the same way: the dialog is dismissed and the
                // activity closes, so a failed flush does not keep the user on this screen.
                WatchlistToCcpStorageMgr.flush(new WatchlistToCcpStorageMgr.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // The state is rechecked because the activity may have been destroyed, or
                        // begun finishing, while the flush ran. In that case nothing further is
                        // done.
                        if (!states().isDestroyed() && !isFinishing()) {
                            progressDialog.dismiss();
                            BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                        }
                    }
    
                    @Override
                    public void onFailure() {
                        if (!states().isDestroyed() && !isFinishing()) {
                            progressDialog.dismiss();
                            BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                        }
                    }
                    
                });
            } else{
                super.finishWebAppActivity();
            }
        }
    }
    
    @Override
    public boolean allowToShowBottomSheet(AsyncToast bottomSheetItem) {
        // Only a FirstTimeBottomSheetItem is suppressed, and only when the intent flags a
        // first-time user. If the extra is absent it defaults to false and every item is allowed.
        boolean isFirstTimeUser = getIntent().getBooleanExtra("cylerel.activity.webdrv.restapiwebapp.impactdashboard.firsttimeuser", false);
        return !(bottomSheetItem instanceof FirstTimeBottomSheetItem && isFirstTimeUser);
    }

}
