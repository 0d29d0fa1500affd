package cylerel.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceScreen;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.config.SettingScreen;
import cylerel.shared.activity.config.SettingsBuilder;

/**
 * The settings: one screen (SettingScreen) of them, its preferences built by SettingsBuilder.
 * openScreen starts it on the screen asked for.
 */
public class SettingsActivity extends PreferenceFragmentActivity<SettingsActivity.SettingsFragment> {

    public static final String EXTRA_SCREEN = "cylerel.activity.config.settings.screen";

    public static void openScreen(Activity activity, SettingScreen screen) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen.name());
        activity.startActivity(intent);
    }

    @Override
    public SettingsFragment createFragment() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_SCREEN, getIntent().getStringExtra(EXTRA_SCREEN));
        fragment.setArguments(args);
        return fragment;
    }

    /** The preferences of one settings screen. */
    public static class SettingsFragment extends SharedPreferenceFragmentCompat implements ActivityFeatures {

        public SettingScreen screen() {
            Bundle args = getArguments();
            SettingScreen s = SettingScreen.fromName(args != null ? args.getString(EXTRA_SCREEN) : null);
            return s != null ? s : SettingScreen.DISPLAY;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(requireContext());
            setPreferenceScreen(ps);
            new SettingsBuilder().inflateScreen(requireContext(), ps, screen());
            requireActivity().setTitle(screen().captionForScreen());
        }

        @Override
        public View findViewById(int viewId) {
            View v = getView();
            return v != null ? v.findViewById(viewId) : null;
        }

        @Override
        public Fragment getFragment() {
            return this;
        }

        @Override
        public void storagePermissionsChanged(boolean granted) {
        }

        @Override
        public BaseSubscription getSubscription() {
            return BaseSubscription.EMPTY;
        }

        @Override
        public boolean onPrepareDialog(int dlgId, Dialog dialog, Bundle args) {
            return false;
        }
    }
}
