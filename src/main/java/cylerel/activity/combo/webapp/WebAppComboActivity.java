/*
 * Hosts the web-driven combo builder for a contract, with a header that shows the symbol and
 * exchange. The public intent factories all lead to one private builder. That builder packs the
 * contract values through WebAppComboFragment.prepareStartArgs, adds the select-contract-target
 * flag and can record tool usage. The same extras become the fragment's arguments and fill the
 * header, which onNewIntentGuarded refreshes. On creation it may show TrySpreadsBottomSheet, and
 * openOptionsChainScreen hands over to the legacy option chain screen using values from the
 * current intent.
 */
package cylerel.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import contract.OptionsWizardMode;

import control.Control;

import util.StringUtils;

import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;

import java.util.ArrayList;

import screen.ActivityUtils;

import app.broker.ActivityLauncher;

import combo.ComboLeg;

public class WebAppComboActivity extends WebDrivenFragmentActivity<WebAppComboFragment> {

    /**
     * Stay null when the title layout has no header_label; setupHeader then logs an error instead
     * of filling them.
     */
    private TextView m_headerExchange;
    private TextView m_headerSymbol;

    /**
     * Defaults used by this overload: no sec type, no rolled sec type or legs, and usage tracking
     * on.
     */
    public static Intent getStartActivityIntent(Context context, String contractConIdEx, String symbolName,
            String contractExchange, boolean isSelectContractTarget) {
        return getStartActivityIntent(context, contractConIdEx, symbolName,
                contractExchange, null, null, null, isSelectContractTarget, true);
    }

    public static Intent getStartActivityIntent(Context context, String contractConIdEx, String symbolName,
            String contractExchange, String secType, boolean isSelectContractTarget) {
        return getStartActivityIntent(context, contractConIdEx, symbolName,
                contractExchange, secType, null, null, isSelectContractTarget, true);
    }

    /**
     * Same as the previous overload, except the caller chooses whether usage tracking runs.
     */
    public static Intent getStartActivityIntent(Context context, String contractConIdEx, String symbolName,
            String contractExchange, String secType, boolean isSelectContractTarget, boolean trackFirstUsage) {
        return getStartActivityIntent(context, contractConIdEx, symbolName,
                contractExchange, secType, null, null, isSelectContractTarget, trackFirstUsage);
    }

    @Override
    public WebAppComboFragment createFragment() {
        WebAppComboFragment res = new WebAppComboFragment();
        res.setArguments(getIntent().getExtras());
        return res;
    }

    private static Intent getStartActivityIntent(Context context, String contractConIdEx, String symbolName,
                                                 String contractExchange, String secType, String rolledSecType, ArrayList<ComboLeg> comboLegs,
                                                 boolean isSelectContractTarget, boolean trackFirstUsage) {
        Bundle startupArgs = WebAppComboFragment.prepareStartArgs(new Bundle(), contractConIdEx, symbolName,
                contractExchange, secType, rolledSecType, comboLegs);
        Intent i = new Intent();
        i.putExtra("cylerel.selectcontract.target.activity", isSelectContractTarget);
        i.putExtras(startupArgs);
        i.setClass(context, WebAppComboActivity.class);
        if(trackFirstUsage) {
            // Usage is recorded when the intent is built, not when the activity actually starts.
            Control.getInstance().getQuoteService().trackToolUsage("ComboUI", contractConIdEx);
        }
        return i;
    }

    /**
     * Builds an intent for an option roll: no sec type, the rolled sec type and legs are passed,
     * the select-contract-target flag is false, and tracking is on.
     */
    public static Intent getOptionRollStartActivityIntent(Context context, String contractConIdEx, String symbolName, String contractExchange,
                                                          String rolledSecType, ArrayList<ComboLeg> comboLegs) {
        return getStartActivityIntent(context, contractConIdEx, symbolName, contractExchange, null, rolledSecType, comboLegs, false, true);
    }

    /**
     * Each header view is hidden when its value is empty. Otherwise it is shown, given
     * accessibility text and filled, with the symbol formatted and the exchange shown as is.
     */
    private void setupHeader(Bundle extras) {
        String symbolName = extras.getString("cylerel.activity.symbol");
        String exchange = extras.getString("cylerel.activity.exchange");

        if (m_headerSymbol != null) {
            if (StringUtils.isNotEmpty(symbolName)) {
                m_headerSymbol.setVisibility(View.VISIBLE);
                BaseUIUtil.setupAccessibility(m_headerSymbol, symbolName, "SYMBOL");
                m_headerSymbol.setText(BaseUIUtil.formatSymbol(symbolName));
            } else {
                m_headerSymbol.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader symbol was not setup. Text view was not found");
        }

        if (m_headerExchange != null) {
            if (StringUtils.isNotEmpty(exchange)) {
                m_headerExchange.setVisibility(View.VISIBLE);
                BaseUIUtil.setupAccessibility(m_headerExchange, exchange, "EXCHANGE");
                m_headerExchange.setText(exchange);
            } else {
                m_headerExchange.setVisibility(View.GONE);
            }
        } else {
            logger().err(". setupHeader exchange was not setup. Text view was not found");
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // An OK result for FINISH_ON_OK closes this screen as well. The base class still receives
        // the result afterwards.
        if (resultCode == RESULT_OK && requestCode == RequestCodes.FINISH_ON_OK) {
            finish();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // On screens not classed as large, an orientation mode is applied through ActivityUtils.
        // Large screens keep the default.
        boolean ok = BaseUIUtil.isLargeScreen(this);
        if (!ok) {
            ActivityUtils.setScreenOrientation(this, 7);
        }

        View headerLabel = findViewById(R.id.header_label);
        if (headerLabel != null) {
            m_headerExchange = (TextView) headerLabel.findViewById(R.id.exchange);
            m_headerSymbol = (TextView) headerLabel.findViewById(R.id.symbol);
        }

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            setupHeader(extras);
        } else {
            logger().err(".onCreateGuarded header doesn't setup. Intent extras absent");
        }
        // The sheet is shown only while the first-time flag is set, the state has not been saved
        // and the activity is not finishing. Showing a dialog fragment after the state is saved
        // would make the fragment manager throw. The sheet clears the flag when dismissed.
        if (PersistentConfig.instance.isLegacyOptionChainsFirstTime() && !states().isStateSaved() && !isFinishing()) {
            new TrySpreadsBottomSheet().show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // The header is refreshed from the new extras before the base class handles the intent.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            setupHeader(extras);
        } else {
            logger().err(".onNewIntentGuarded header doesn't setup. Intent extras absent");
        }
        super.onNewIntentGuarded(intent);
    }

    public void openOptionsChainScreen() {
        // The preference for the legacy option chains is saved before the switch.
        PersistentConfig.instance.setShowLegacyOptionChains(true);
        Intent intent = getIntent();
        // Passes the contract id, symbol, underlying sec type, sec type and select-target flag
        // (false when absent) from this screen's own intent.
        Intent i = OptionChainActivity.getStartActivityIntent(getContext(),
                intent.getStringExtra("cylerel.activity.conidExchange"),
                intent.getStringExtra("cylerel.activity.symbol"),
                intent.getStringExtra("cylerel.activity.underlying.secType"),
                intent.getStringExtra("cylerel.activity.secType"),
                intent.getBooleanExtra("cylerel.selectcontract.target.activity", false),
                Integer.MIN_VALUE, false);
        startActivityForResult(i, RequestCodes.OPTION_CHAIN);
        Control.getInstance().getQuoteService().trackToolUsage("LegacyToolOption", intent.getStringExtra("cylerel.activity.conidExchange"));
        // Finishing right after the launch replaces this screen with the option chain screen.
        finish();
    }

    @Override
    public String screenNameForFeedback() {
        // Label under which feedback from this screen is reported.
        return "Option chain";
    }
    
    @Override
    public void startSearch() {
        Intent intent = ActivityLauncher.createSearchIntent(this);
        // Searches started from here carry the DO_NOT_ADD options wizard mode id.
        intent.putExtra("cylerel.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        startActivity(intent);
    }

}
