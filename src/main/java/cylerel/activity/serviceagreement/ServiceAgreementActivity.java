/*
 * Hosts a single ServiceAgreementFragment behind a back-arrow title bar with the navigation menu
 * turned off. The activity's intent extras become the fragment's arguments.
 */
package cylerel.activity.serviceagreement;

import android.view.View;

import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.app.R;
import cylerel.shared.ui.TwsToolbar;

public final class ServiceAgreementActivity extends BaseSingleFragmentActivity<ServiceAgreementFragment> {
   @Override
   public ServiceAgreementFragment createFragment() {
      final ServiceAgreementFragment res = new ServiceAgreementFragment();
      // The fragment reads whatever extras launched this activity, so callers pass the fragment's
      // inputs on the intent.
      res.setArguments( getIntent().getExtras() );
      return res;
   }

   @Override
   public boolean allowShowNavMenu() {
      return false;
   }

   @Override
   public int customTitleLayoutId() {
      return R.layout.window_title_default_back;
   }

   @Override
   public void onNavMenuClick( View view ) {
      // The title bar's navigation button acts as the system back action.
      super.onBackPressed();
   }

   @Override
   public void setNavigationType( TwsToolbar.NavDefaultDrawable type) {
      super.setNavigationType(type);
   }
}
