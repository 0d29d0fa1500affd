/*
 * Hosts the web-app option combo screen inside a web-driven fragment. The static prepareStartArgs
 * writes the underlying, the option type and the rollover data into a bundle, and
 * createWebDrivenWebAppProcessor reads those keys back into the parameter map handed to the web
 * app, together with the subscription's local settings. The subscription is built from the
 * fragment arguments; a new intent reconfigures and restarts it while it is active. After the view
 * is created, an option-chain disclaimer sheet is shown once, right away or after the title
 * snackbar is dismissed. The subscription's loading and paused flags coordinate this.
 */
package cylerel.activity.combo.webapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import control.ControlFlags;

import app.contract.SecType;

import combo.ComboLeg;
import combo.ComboSubscription;

import cylerel.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.persistent.PersistentConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import utils.ActivityTitleHelper;
import utils.LogUtils;

import webdrv.WebAppType;

public class WebAppComboFragment<SubsT extends ComboSubscription> extends WebDrivenFragment<SubsT> implements PageConfigProvider {

    /**
     * Overload without a spread type: it passes null, so the stored secType is derived from the
     * underlying's type.
     */
    public static Bundle prepareStartArgs(Bundle intent, String underlyingConid,
    String symbol, String underlyingSecType, String rolloverParentCombo,
    ArrayList<ComboLeg> rolledContracts) {
        return prepareStartArgs(intent, underlyingConid,
                symbol, underlyingSecType, null,
                rolloverParentCombo, rolledContracts);
    }

    /**
     * Fills the caller's bundle in place and returns the same bundle. The keys written here are
     * the ones createWebDrivenWebAppProcessor reads, so a renamed key must change in both places.
     */
    public static Bundle prepareStartArgs(Bundle intent, String underlyingConid,
            String symbol, String underlyingSecType, String spreadType, String optionRolloverParentCombo,
                ArrayList<ComboLeg> rolledContracts) {
        intent.putString( "cylerel.activity.conidExchange", underlyingConid );
        intent.putString( "cylerel.activity.symbol", symbol );
        intent.putString( "cylerel.activity.underlying.secType", underlyingSecType );
        // without an explicit spread type: futures options for future-like underlyings, options otherwise
        intent.putString( "cylerel.activity.secType", spreadType != null ? spreadType
                : (SecType.isFutureLike( SecType.fromCode( underlyingSecType ) ) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode() );
        // Both rollover values may be null; the processor adds rollover parameters only when a
        // non-empty leg list is present.
        intent.putString( "cylerel.activity.WebAppComboActivity.option_rollover_parent_combo", optionRolloverParentCombo );
        intent.putParcelableArrayList( "cylerel.activity.WebAppComboActivity.rolled_contracts", rolledContracts );
        return intent;
    }

    @Override
    public String loggerName() {
        return "WebAppComboFragment";
    }

    @Override
    public SubsT createSubscription(
        final BaseSubscription.SubscriptionKey key, final Object ... subscriptionCreationArgs ) {
        // The creation args are ignored and the subscription is always built from the fragment
        // arguments. requireArguments throws IllegalStateException if the fragment was started
        // without arguments.
        return createSubscriptionInstance(key, requireArguments());
    }

    /** {@inheritDoc} */
    @Override
    public List<PageConfigContext> configItemsList() {
        // The list stays empty unless the legacy-chain switch is enabled; in that case it holds
        // one action followed by a separator.
        List<PageConfigContext> result = new ArrayList<>();
        if (PersistentConfig.instance.isSwitchToLegacyOptionsChainEnabled()) {
            // The action opens the legacy chain only when the host is a WebAppComboActivity, but
            // it dismisses the configuration dialog in every case.
            result.add(new PageConfigContext(R.string.REVERT_TO_LEGACY, PageConfigContext.PageConfigType.ACTION, () -> {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof WebAppComboActivity) {
                    ((WebAppComboActivity) fragmentActivity).openOptionsChainScreen();
                }
                dismissPageConfigurationDialog();
            }, null, "RevertToLegacy", null));
            result.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }
        return result;
    }

    @Override
    public boolean configItemsPresent() {
        // Whether items are present depends on the global flag only, not on configItemsList being
        // non-empty.
        return ControlFlags.isPageConfigEnabled();
    }

    public SubsT createSubscriptionInstance(
        final BaseSubscription.SubscriptionKey key, final Bundle args ) {
        // The cast is unchecked; this method always creates a plain ComboSubscription.
        return (SubsT) new ComboSubscription( key, args );
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_SSO_JSI;
    }

    @Override
    public RestApiWebAppProcessor createWebDrivenWebAppProcessor() {
        // Empty or missing argument strings are skipped, so the web app receives only the keys
        // that have values.
        Map<String, Object> additionalParams = new HashMap<>();
        Bundle args = getArguments();

        // populate conid and secType fields
        String arg = args.getString( "cylerel.activity.conidExchange", null );
        if (StringUtils.isNotEmpty(arg)) {
            additionalParams.put("underlyingConid", arg);
        }
        arg = args.getString( "cylerel.activity.underlying.secType", null );
        if (StringUtils.isNotEmpty(arg)) {
            additionalParams.put("underlyingType", arg);
        }
        arg = args.getString( "cylerel.activity.secType", null );
        if (StringUtils.isNotEmpty(arg)) {
            additionalParams.put("optionType", arg);
        }
        // fill rollover part
        List<ComboLeg> rolledContracts = args.getParcelableArrayList("cylerel.activity.WebAppComboActivity.rolled_contracts");
        // Only the first rolled leg is used. If that leg is null, the rollover keys are left out
        // entirely and rolloverMode is never set to false.
        if (LogUtils.isNotEmpty(rolledContracts)) {
            ComboLeg comboLeg = rolledContracts.get(0);
            if (comboLeg != null) {
                additionalParams.put("rolloverMode", Boolean.TRUE);
                additionalParams.put("rolloverPosition", comboLeg.getPosition());
                additionalParams.put("rolloverConid", comboLeg.getContract().getConid());
            }
        }


        // fill local settings
        ComboSubscription subscription = getOrCreateSubscription();
        // The settings are sent as a parsed JSONObject. If parsing fails, the error is logged and
        // the raw string is sent under the same key, so the web app may receive either type.
        String settings = subscription.getLocalSettings();
        if (StringUtils.isNotEmpty(settings)) {
            try {
                additionalParams.put("settings", new JSONObject(settings));
            } catch (JSONException e) {
                logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + settings);
                additionalParams.put("settings", settings);
            }
        }

        return RestApiWebAppProcessor.create(
                this,
                null,
                additionalParams);
    }

    @Override
    public void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        // The bundle is applied only to an existing, active subscription; otherwise nothing beyond
        // the superclass handling happens.
        ComboSubscription subscription = getSubscription();
        if (subscription != null && subscription.isActive()) {
            Bundle newBundle = intent.getExtras();
            if (newBundle == null) {
                logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
                return;
            }
            // configure runs before restart so that the restarted subscription uses the new
            // extras.
            subscription.configure(newBundle);
            subscription.restart();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        ComboSubscription subscription = getOrCreateSubscription();
        subscription.observeLoading(getViewLifecycleOwner(), loading -> {
            // A true loading value is the signal that the disclaimer may now be shown. Resetting
            // it to false makes each trigger count once.
            if (loading.booleanValue()) {
                showDisclaimerIfNeeded();
                ((ComboSubscription) getOrCreateSubscription()).setLoading( false );
            }
        });
        // If showMessage shows a snackbar (returns true), the disclaimer waits until the snackbar
        // is dismissed. The dismiss callback sets loading to true, which fires the observer above.
        // If no message is shown, the disclaimer is shown at once.
        if (!new ActivityTitleHelper().showMessage(this, findViewById( R.id.tws_web_view), new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed( Snackbar transientBottomBar, int event ) {
                super.onDismissed(transientBottomBar, event);
                ((ComboSubscription) getOrCreateSubscription()).setLoading( true );
            }
        })) {
            showDisclaimerIfNeeded();
        }
    }

    private void showDisclaimerIfNeeded() {
        // The call can arrive from the observer or the snackbar callback. The child fragment
        // manager is only used while the fragment is attached.
        if (isAdded()) {
            if (showDisclaimer()) {
                FragmentManager fm = getChildFragmentManager();
                // The tag lookup prevents a second sheet when one is already showing, for example
                // after a configuration change.
                Fragment existing = fm.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG());
                if (existing == null) {
                    OptionChainDisclaimerBottomSheet
                            .newInstance()
                            .show(fm, OptionChainDisclaimerBottomSheet.getTAG());
                    ((ComboSubscription) getOrCreateSubscription()).setPaused( true );
                }
            }
        }
    }

    /**
     * The answer is the inverse of the subscription's paused flag, which showDisclaimerIfNeeded
     * sets after it shows the sheet.
     */
    public boolean showDisclaimer() {
        ComboSubscription subscription = getOrCreateSubscription();
        return !subscription.isPaused(); //show disclaimer only if we not processed it before
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }
}
