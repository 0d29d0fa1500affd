/*
 * Activity hosting one WebDrivenFragment and passing new intents, nav menu clicks and back presses
 * to it. When the fragment does not consume a back press, finishWebAppActivity either hands off to
 * the nav menu handler for navigation roots or finishes the activity, setting a result when
 * finishWebAppIntent gives one. Subclasses supply the fragment and the navigation-root answer, and
 * can override the result intent, the root container type and the watermark switch. Before
 * creation, the container type is set; after a configuration change, the toolbar size and locale
 * are reapplied.
 */
package cylerel.activity.webdrv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import control.Control;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.IWebAppActivity;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.activity.navmenu.NavMenuHandler;
import cylerel.app.R;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.table.AdjustableTextView;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import utils.BackPressResult;

public abstract class WebDrivenFragmentActivity<U extends WebDrivenFragment> extends BaseSingleFragmentActivity<U>
    implements IWebAppActivity, NavigationRootCheck {

  @Override
  public abstract U createFragment();

  @Override
  public abstract boolean isNavigationRoot();

  @Override
  public boolean subscribeOnResumeEvent() {
    return false;
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public boolean supportsWideScreen() {
    return true;
  }

  @Override
  public int layout() {
    return R.layout.single_fragment_watermark;
  }

  @Override
  public void onConfigurationChangeGuarded(Configuration newConfig) {
    super.onConfigurationChangeGuarded(newConfig);

    TwsToolbar twsToolbar = getTwsToolbar();
    if (twsToolbar != null) {
      // Height and title size are read again from dimension resources for the new configuration,
      // then the locale is reapplied.
      twsToolbar.getLayoutParams().height = ResourceStrings.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
      View titleV = twsToolbar.getTitleView();
      if (titleV instanceof AdjustableTextView) {
        ((AdjustableTextView) titleV).textSize(ResourceStrings.getDimensionPixelSize(R.dimen.window_title_text_size_toolbar));
      }
    }
    LanguageManager.applyLocale(this);
  }

  @Override
  public boolean allowShowNavMenu() {
    // The nav menu needs both the base permission and a logged-in user.
    return super.allowShowNavMenu() && Control.getInstance().isLoggedIn();
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // Runs before super.onCreateGuarded, so a subclass's rootContainerType choice is set ahead of
    // the base creation steps.
    setRootContainerType(rootContainerType());

    super.onCreateGuarded(savedInstanceState);

    if (showSimulatedTradingWaterMark()) {
      // Looked up only after super has run the base creation.
      TextView watermarkTextView = findViewById(R.id.watermark_text);
      BaseUIUtil.setupSimulatedTradingWatermark(watermarkTextView);
    }
  }

  @Override
  public void onNewIntentGuarded(Intent intent) {
    super.onNewIntentGuarded(intent);
    WebDrivenFragment fragment = (WebDrivenFragment) fragment();
    if (fragment != null) {
      fragment.onNewIntent(intent);
    }
  }

  public Intent finishWebAppIntent() {
    return null;
  }

  public BaseActivity.ContainerType rootContainerType() {
    return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
  }

  @Override
  public void finishWebAppActivity() {
    if (isNavigationRoot()) {
      NavMenuHandler.backOrShowDialog(this, navigationDrawer());
    } else {
      // With the default null intent, the activity finishes without setting a result.
      Intent data = finishWebAppIntent();
      if (data != null) {
        setResult(RESULT_OK, data);
      }
      finish();
    }
  }

  @Override
  public final void onNavMenuClick(View v) {
    WebDrivenFragment fragment = (WebDrivenFragment) fragment();
    if (fragment != null) {
      // Three-way answer: true runs the base back handling, bypassing this class's onBackPressed;
      // false runs the base nav menu click; null does nothing.
      Boolean result = fragment.onNavMenuClick(v);
      if (result != null) {
        if (result) {
          super.onBackPressed();
        } else {
          super.onNavMenuClick(v);
        }
      }
    }
  }

  @Override
  public BackPressResult backPressAction() {
    WebDrivenFragment fragment = (WebDrivenFragment) fragment();
    // With no fragment, the default result is used.
    return fragment != null ? fragment.backPressAction() : BackPressResult.defaultResult();
  }

  @Override
  public void onBackPressed() {
    WebDrivenFragment fragment = (WebDrivenFragment) fragment();
    if (fragment != null) {
      // Finishes only when the fragment leaves the press unhandled; with no fragment, the press is
      // ignored.
      if (!fragment.onBackPressed()) {
        finishWebAppActivity();
      }
    }
  }

  public boolean showSimulatedTradingWaterMark() {
    return false;
  }
}
