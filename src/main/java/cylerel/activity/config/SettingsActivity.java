package cylerel.activity.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.fyi.FyiSettingsActivity;
import cylerel.activity.trades.TradingSettingsActivity;
import cylerel.shared.activity.config.SettingScreen;
import cylerel.shared.activity.config.SettingsBuilder;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;

/**
 * The settings: one screen (SettingScreen) of them, its preferences built by SettingsBuilder.
 * openScreen starts it on the screen asked for. Switch, list and text rows keep their values in the
 * app's default preferences under their keys (PersistentConfig reads them); the rows that open a
 * screen are handled by key in SettingsFragment.onPreferenceTreeClick.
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
    public static class SettingsFragment extends BasePreferenceFragment {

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
            // the language row lists the app's languages; LanguageManager stores a choice, sets the row and confirms it
            ListPreference language = findPreference("LANGUAGE");
            if (language != null) {
                LanguageManager.setupAndroidxPreference(language);
                language.setOnPreferenceChangeListener((p, value) -> {
                    LanguageManager.changeLanguageAndroidx((String) value, requireActivity(), language, null);
                    return false;
                });
            }
            requireActivity().setTitle(screen().captionForScreen());
        }

        /**
         * The rows that act when tapped: MTA opens the FYI notification settings, TRADING_SETTINGS the trading
         * presets; RESET_SUPPRESSED_MESSAGES forgets the suppressed server messages.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            if ("MTA".equals(key)) {
                startActivity(new Intent(requireActivity(), FyiSettingsActivity.class));
                return true;
            }
            if ("TRADING_SETTINGS".equals(key)) {
                TradingSettingsActivity.openMainScreen((BaseActivity) requireActivity(), String.valueOf(preference.getTitle()));
                return true;
            }
            if ("RESET_SUPPRESSED_MESSAGES".equals(key)) {
                // the message ids the server asked to suppress (notification.SuppressedMessageHandler) are forgotten
                AppSettings settings = UserPersistentStorage.getSettings();
                if (settings != null) {
                    settings.getTheme().clear();
                    settings.refresh();
                }
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void storagePermissionsChanged(boolean granted) {
        }
    }
}
