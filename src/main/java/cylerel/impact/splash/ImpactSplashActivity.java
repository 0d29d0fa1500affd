/*
 * Splash screen activity whose theme, status bar colour and window background depend on two
 * control flags; it supplies ImpactSplashFragment through createFragment. getThemeId picks the
 * light branded theme when the branded splash flag is on and the forced-light resource is true.
 * Otherwise it picks the branded login theme when that flag is on, and the base theme in all other
 * cases. onCreateGuarded asks for fullscreen before the base setup, then tints the status bar and
 * sets either a branded or a gradient background.
 */
package cylerel.impact.splash;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import control.ControlFlags;

import cylerel.activity.image.BaseStartupActivity;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.DarkThemeChecker;

public final class ImpactSplashActivity extends BaseStartupActivity {
    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        setFeatureFullscreen();
        super.onCreateGuarded(bundle);
        if (ControlFlags.isBrandedSplash()) {
            // The second argument is true when the light theme is forced or the device is not in
            // dark theme; the non-branded path always passes false.
            tintStatusBar(BaseUIUtil.getColorFromAttr(this, R.attr.windowTitleBG), isLightThemeForced() || !DarkThemeChecker.isDarkTheme(this));
            // Falls back to the plain splash background when the branded drawable resource is
            // missing.
            try {
                getWindow().setBackgroundDrawableResource(R.drawable.gt_splashscreen);
            } catch (Resources.NotFoundException unused) {
                getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
            }
        } else {
            tintStatusBar(BaseUIUtil.getColorFromAttr(this, R.attr.colorPrimary), false);
            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    private final boolean isLightThemeForced() {
        try {
            // A missing bool resource counts as not forced.
            return getResources().getBoolean(R.bool.force_gt_splashscreen_light_theme);
        } catch (Resources.NotFoundException unused) {
            return false;
        }
    }

    @Override
    public int getThemeId() {
        if (ControlFlags.isBrandedSplash() && isLightThemeForced()) {
            return R.style.Theme_ImpactBase_Light_GlobalTrader;
        }
        return getHsbcThemeIdIfNeeded();
    }

    private final int getHsbcThemeIdIfNeeded() {
        return ControlFlags.isBrandedLogin() ? R.style.Theme_ImpactBase_Light_HSBC_Login : super.getThemeId();
    }
}
