/*
 * Manages the key entry point fragment on a login screen and routes its button clicks to the
 * matching key or banking activity. The fragment is added on first creation; on recreation it is
 * found by tag and added again if it is missing. updateBankingState rebuilds the button flags and
 * banking button from key availability, the account's banking permissions and the two recovery
 * flags, and it runs on each reporting broadcast and in onResume. onResume refreshes the recovery
 * flags before calling it, because the register badge depends on them. The fragment is hidden
 * whenever a startup mode other than direct debit is active.
 */
package cylerel.activity.login;

import IBKeyApi.IbKeyAvailability;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ib.ibkey.IbKeyReportingBroadcastReceiver;

import control.ControlFlags;

import api.ApiHolder;
import cylerel.ibkey.IbKeyStatus;

import cylerel.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import cylerel.activity.ibkey.debug.IbKeyDebugActivity;
import cylerel.activity.ibkey.depositcheck.IbKeyCheckActivity;
import cylerel.activity.ibkey.directdebit.IbKeyDdActivity;
import cylerel.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.login.IbKeyEntryPointFragment;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.persistent.PersistentConfig;

import app.broker.AppServices;

import accounts.AccountId;
import app.login.IbKeyLauncher;

import strings.ResourceStrings;

import utils.LogUtils;

public class IbKeyEntryPointController implements IbKeyEntryPointFragment.Listener {
    /**
     * Set in the constructor to a new fragment or the one found by tag, and is not null after the
     * constructor returns.
     */
    public IbKeyEntryPointFragment fragment;
    public final Context context;
    public final BroadcastReceiver reportingReceiver;

    /**
     * Assigned only by updateBankingState; onBankingClicked switches on it.
     */
    public BankingAction bankingAction;

    /**
     * Refreshed in onResume from the stored uuid-changed flag; either recovery flag being true
     * adds the register badge, and this one picks the uuid recovery screen.
     */
    public boolean ibKeyUuidRecover;
    public boolean ibKeyRecover;

    public IbKeyEntryPointController(Bundle savedInstanceState, Context context, FragmentManager fragmentManager, int containerId) {
        this.context = context;
        // Without saved state the fragment is always added; with saved state the fragment manager
        // is expected to hold it under its tag, and a missing one is reported and added again.
        if (savedInstanceState == null) {
            fragment = addEntryPointFragment(fragmentManager, containerId);
        } else {
            fragment = (IbKeyEntryPointFragment) fragmentManager.findFragmentByTag("IbKeyEntryPointFragmentTag");
            if (fragment == null) {
                reportMissingFragment();
                fragment = addEntryPointFragment(fragmentManager, containerId);
            }
        }
        fragment.setOnIbKeyEntryPointFragmentListener(this);
        updateFragmentVisibility(fragmentManager, fragment);

        // Each broadcast received rebuilds the buttons from the current account state.
        reportingReceiver = new IbKeyReportingBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBankingState();
            }
        };
        IbKeyReportingBroadcastReceiver.register(context, reportingReceiver);
    }

    public static PageConfigContext createDebugConfigItem(Activity activity) {
        final AccountId activeAccountId = new AccountId(AppServices.getCurrentAccount().getId());
        // Returns null when the key is unavailable for the current account, so callers must skip a
        // null item.
        if (IbKeyAvailability.isAvailable(ApiHolder.isEnabled(), activeAccountId)) {
            String text = ResourceStrings.getStringWithParam(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}");
            Runnable onClickAction = () -> {
                startDebugActivity(activity);
            };
            return new PageConfigContext(text, PageConfigContext.PageConfigType.ACTION, onClickAction, null, null);
        }
        return null;
    }

    public static void startDebugActivity(Activity activity) {
        activity.startActivity(new Intent(activity, IbKeyDebugActivity.class));
    }

    @Override
    public void onPrimaryClicked() {
        IbKeyLauncher.launch(context);
    }

    @Override
    public void onBankingClicked() {
        // NO_BANKING falls to the default branch and only logs the ordinal, since the banking
        // button flag is set only when a banking action was chosen.
        switch (bankingAction) {
            case DEBIT_CARD:
                IbKeyCardPreAuthActivity.startCardPreAuthActivity(context);
                break;
            case DIRECT_DEBIT:
                IbKeyDdActivity.startDirectDebitActivity(context, 1, false);
                break;
            case DEPOSIT_CHECK:
                IbKeyCheckActivity.startDepositCheckActivity(context, false);
                break;
            default:
                LogUtils.logError("Banking button was clicked while bankingAction's ordinal is " + bankingAction.ordinal());
        }
    }

    @Override
    public void onRegisterBadgeClicked() {
        LogUtils.logDebug("IbKeyEntryPointController.onRegisterBadgeClicked() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyRecover=" + ibKeyRecover);
        // The uuid recovery screen takes priority over plain key recovery when both flags are set.
        if (ibKeyUuidRecover)
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(context, false);
        else
            cylerel.activity.ibkey.enableuser.IbKeyRecoveryActivity.startIbKeyRecoveryActivity(context, false);
    }

    @Override
    public void onRegisterClicked() {
        LogUtils.logDebug("IbKeyEntryPointController.onRegisterClicked() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyRecover=" + ibKeyRecover);
        new IbKeyLauncher().showView(context, ibKeyUuidRecover, ibKeyRecover);
    }

    public final IbKeyEntryPointFragment addEntryPointFragment(FragmentManager fragmentManager, int containerId) {
        IbKeyEntryPointFragment entryPointFragment = new IbKeyEntryPointFragment();
        fragmentManager
                .beginTransaction()
                .add(containerId, entryPointFragment, "IbKeyEntryPointFragmentTag")
                .commit();
        return entryPointFragment;
    }

    public final void updateBankingState() {
        final boolean hasKeysAndServerSupport = ApiHolder.isEnabled();
        final AccountId activeAccountId = new AccountId(AppServices.getCurrentAccount().getId());

        final boolean ibKeyAvailable = IbKeyAvailability.isAvailable(hasKeysAndServerSupport, activeAccountId);

        // button flags: 1 - no buttons, 2 - primary button, 4 - banking button, 8 - register badge
        int buttonFlags = ibKeyAvailable
                ? 2
                : 1;

        // Change text/icon of banking button for banking-capable ibkey users,
        // and show this button if user has at least one of banking-permissions.
        bankingAction = BankingAction.NO_BANKING;

        if (ibKeyAvailable) {
            final boolean hasDebitCard = ControlFlags.isDebitCardAllowed(hasKeysAndServerSupport, activeAccountId);
            final boolean hasDirectDebit = ControlFlags.isDirectDebitAllowed(hasKeysAndServerSupport, activeAccountId);
            final boolean hasDepositCheck = ControlFlags.isDepositCheckAllowed(hasKeysAndServerSupport, activeAccountId);
            if (hasDebitCard || hasDirectDebit || hasDepositCheck) {
                buttonFlags |= 4;

                // A single permission picks its own screen, label and icon; any mix of two or more
                // falls back to DEBIT_CARD with the general banking label and icon.
                if (hasDebitCard && !hasDirectDebit && !hasDepositCheck) {
                    bankingAction = BankingAction.DEBIT_CARD;

                    fragment.setBankingButton(R.string.AUTHORIZE_DEBIT_CARD, R.drawable.ic_debit_card);
                } else if (hasDirectDebit && !hasDebitCard && !hasDepositCheck) {
                    bankingAction = BankingAction.DIRECT_DEBIT;

                    fragment.setBankingButton(R.string.IBKEY_DIRECTDEBIT_TITLE, R.drawable.directdebit);
                } else if (hasDepositCheck && !hasDebitCard && !hasDirectDebit) {
                    bankingAction = BankingAction.DEPOSIT_CHECK;

                    fragment.setBankingButton(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.scan);
                } else {
                    bankingAction = BankingAction.DEBIT_CARD;

                    fragment.setBankingButton(R.string.IBKEY_DEBITCARD_BANKING_TITLE, R.drawable.ic_banking);
                }
            }
        }

        // The badge flag is added even when the key is unavailable, for example 1 | 8 = 9.
        if (ibKeyUuidRecover || ibKeyRecover) {
            buttonFlags |= 8;
        }

        fragment.setButtonFlags(buttonFlags);
    }

    public final void reportMissingFragment() {
        // Logs an error and sends an analytics exception event; it does not add the fragment
        // itself.
        LogUtils.logError("IbKeyEntryPointController is created with non null savedInstanceState, but " +
                "IbKeyEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967");
        Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("MOBILEPLAT-20967"), "IbKeyEntryPointController is created with non null savedInstanceState, but " +
                "IbKeyEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967");
    }

    public void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reportingReceiver);
    }

    public void onResume() {
        // Visibility is applied again from the current startup mode before the button state is
        // rebuilt.
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        updateFragmentVisibility(fragmentManager, fragment);

        final boolean hasKeysAndServerSupport =  ApiHolder.isEnabled();
        final AccountId activeAccountId = new AccountId(AppServices.getCurrentAccount().getId());
        final boolean ibKeyAvailable = IbKeyAvailability.isAvailable(hasKeysAndServerSupport, activeAccountId);

        ibKeyUuidRecover = PersistentConfig.instance.isUuidChanged();
        ibKeyRecover = IbKeyStatus.isRecoveryNeeded(ibKeyAvailable);

        updateBankingState();
        LogUtils.logDebug("IbKeyEntryPointController.onResume() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyRecover=" + ibKeyRecover);
    }

    public final void updateFragmentVisibility(FragmentManager fragmentManager, IbKeyEntryPointFragment fragment) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        // No startup mode, or the direct debit mode, shows the fragment; any other mode hides it.
        if (mode != null && mode != AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
            fragmentManager.beginTransaction().hide(fragment).commit();
        } else {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    public enum BankingAction {
        /**
         * NO_BANKING goes with a button state that has no banking flag.
         */
        NO_BANKING, DEBIT_CARD, DIRECT_DEBIT, DEPOSIT_CHECK;
    }
}
