/*
 * Hosts a single ServiceAgreementWarningFragment behind a close-button title bar with the
 * navigation menu turned off.
 */
package cylerel.activity.serviceagreement;

import android.view.View;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;

public final class ServiceAgreementWarningActivity extends BaseSingleFragmentActivity<ServiceAgreementWarningFragment> {
   @Override
   public ServiceAgreementWarningFragment createFragment() {
      final ServiceAgreementWarningFragment res = new ServiceAgreementWarningFragment();
      // The extras that launched this activity become the fragment's arguments.
      res.setArguments( getIntent().getExtras() );
      return res;
   }

   @Override
   public boolean allowShowNavMenu() {
      return false;
   }

   @Override
   public int customTitleLayoutId() {
      return R.layout.window_title_default_close;
   }

   @Override
   public void onNavMenuClick( View view ) {
      // Pressing the close button behaves like the system back action.
      super.onBackPressed();
   }
}
