/*
 * Builds the login options screen. Before inflating the XML, it writes the current value of each
 * connection and debug setting back into persistent config, so the inflated preferences show those
 * stored values. It then binds the debug hot key, shows push and web-app items by availability,
 * ties the telemetry checkbox to the quote service, and keeps key-app options only in key-app
 * builds. The dev-build option rejects user changes. On stop, the platform and the mobile-to-API
 * mapping are reloaded so changed options take effect.
 */
package cylerel.activity.config;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import control.Control;

import cylerel.activity.base.DebugHotKeys;
import cylerel.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import cylerel.app.R;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;

import push.PushRegistrationManager;

import util.StringUtils;

import utils.ClientIdentity;
import utils.LogUtils;
import utils.MobileToApiMap;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences( savedInstanceState, rootKey );

        // read all values (defaults if the preferences haven't been initialized yet)
        // and store them in SharedPref
        PersistentConfig.instance.setUseSsl(PersistentConfig.instance.isUseSsl());
        PersistentConfig.instance.setResetQuotes(PersistentConfig.instance.isResetQuotes());
        PersistentConfig.instance.setPublicNetwork(PersistentConfig.instance.isPublicNetwork());
        PersistentConfig.instance.setAqaMode(PersistentConfig.instance.isAqaMode());
        PersistentConfig.instance.setKeyAppQaMode(PersistentConfig.instance.isKeyAppQaMode());
        PersistentConfig.instance.setUseNsSecureConnect(PersistentConfig.instance.isUseNsSecureConnect());
        PersistentConfig.instance.setIbPushDebugInNotificationBar(PersistentConfig.instance.isIbPushDebugInNotificationBar());
        PersistentConfig.instance.setIbPushExtendedLog(PersistentConfig.instance.isIbPushExtendedLog());
        PersistentConfig.instance.setEnvironment(PersistentConfig.instance.getEnvironment());
        // An empty stored OS API version falls back to the client's region. Example: with nothing
        // stored, the region value is written and later shown.
        final String osApiVersion = PersistentConfig.instance.getOsApiVersion();
        PersistentConfig.instance.setOsApiVersion(
                (StringUtils.isNotEmpty(osApiVersion)) ? osApiVersion : ClientIdentity.getInstance().getRegion() );


        // this creates corresponding/associated Preference objects and adds them
        // to the current preference hierarchy.
        addPreferencesFromResource(R.xml.login_options);


        // attach the debug hot key to its preference
        if( !BaseUIUtil.hotKeysDisabled ) {
            // Any failure sets the static flag, which disables hot keys for later screens too;
            // binding is not retried.
            try {
                final Preference forceActivationsKeyPrefernce = findPreference( "INVOKE_DEBUG_KEY" );
                DebugHotKeys.bindDebugKey( forceActivationsKeyPrefernce, getActivity() );

            } catch ( final Exception e ) {
                BaseUIUtil.hotKeysDisabled = true;
                LogUtils.logErrorWithCause( "PrivateHotKeyManager access error: " + e, e);
            }
        }


        final boolean isPushAllowed = PushRegistrationManager.isIbPushAllowed();
        setPreferenceVisible("IB_PUSH_SECTION", isPushAllowed);

        // The cast assumes this key is an EditTextPreference in the XML. The summary starts from
        // the stored farm and then follows each accepted edit.
        final EditTextPreference pushServiceFarm = (EditTextPreference) findPreference( "IB_PUSH_SERVICE_FARM" );
        pushServiceFarm.setVisible(isPushAllowed);
        pushServiceFarm.setSummary(PersistentConfig.instance.getIbPushServiceFarm());
        pushServiceFarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    preference.setSummary( newValue.toString() );
                }
                // Returning true accepts the new value, so it is persisted.
                return true;
            }
        });

        setPreferenceVisible("IB_PUSH_TEST_CIPHER", isPushAllowed);
        setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", isPushAllowed);
        setPreferenceVisible("IB_PUSH_EXTENDED_LOG", isPushAllowed);

        // The nearest-server option needs the web app to be enabled; the secure-connect option
        // only needs it to be supported.
        setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.isWebAppEnabled());
        setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.isWebAppSupported());

        {
            final Preference enableTelemetryPreference = findPreference("ENABLE_TELEMETRY");
            // Wiring is skipped if the preference is not a checkbox. The checked state comes from
            // the quote service, not the stored preference, and each change is forwarded to that
            // service.
            if (enableTelemetryPreference instanceof CheckBoxPreference) {
                ((CheckBoxPreference)enableTelemetryPreference).setChecked(Control.getInstance().getQuoteService().isTelemetryEnabled());
                enableTelemetryPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                            if (newValue instanceof Boolean) {
                                Control.getInstance().getQuoteService().setTelemetryEnabled(((Boolean)newValue).booleanValue());
                            }
                            return true;
                        }
                    }
                );
            }
        }

        // key app QA mode and recovery options exist only in the key app build
        if (AppBuildInfo.isKeyAppBuild()) {
            // The titles get the key-app name substituted.
            applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");
            final Preference keyRecoveryButton = findPreference("IB_KEY_RECOVERY");
            applyWhiteLabeledPreference(keyRecoveryButton, "${keyApp}");
            keyRecoveryButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick( final Preference preference ) {
                    // The options screen is finished before the recovery flow starts.
                    getActivity().finish();
                    IbKeyRecoveryActivity.startIbKeyRecoveryActivity(preference.getContext(), false);
                    return true;
                }
            });
        } else {
            // Each removal searches the whole tree and returns false if the key is already gone,
            // for example when an item was inside a removed section.
            removePreference("IB_KEY_SECTION");
            removePreference("IB_KEY_QA_MODE");
            removePreference("IB_KEY_RECOVERY");
        }

        // show some short popup message when user tries to interact
        // with dev build option set by the secret key
        final Preference devBuildPreference = findPreference("DEV_BUILD");
        if (devBuildPreference != null ) {
            devBuildPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange( final Preference preference, final Object newValue ) {
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    // return false to avoid option selection by user
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Changes are applied when the screen stops; reloading the mapping also refreshes the test
        // IDs assigned by the base adapter.
        BaseTwsPlatform.refresh();

        MobileToApiMap.reload();
    } // onStop
}
