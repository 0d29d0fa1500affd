/*
 * Hosts the direct-debit flow in an IbKeyDdHostFragment whose arguments arrive as a Bundle extra
 * on the start intent. A copy of the first arguments is kept and saved across recreation, so the
 * host fragment can later be rebuilt from it instead of from the current intent. When started
 * while not logged in, in direct-debit startup mode, the account list info's type decides whether
 * the host fragment is rebuilt at once (type 1) or on the next resume (type 2).
 */
package cylerel.activity.ibkey.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.activity.ibkey.IbKeyActivity;
import cylerel.app.R;
import cylerel.shared.app.AppStartupParamsMgr;

public class IbKeyDdActivity extends IbKeyActivity<IbKeyDdHostFragment> {

    private static final String ARGUMENTS = "cylerel.activity.ibkey.directdebit.Arguments";
    /**
     * Saved-state keys are derived from the extra's name; REINIT_ON_RESUME carries the
     * pending-rebuild flag.
     */
    private static final String ORIG_ARGS = ARGUMENTS + ".orig";
    private static final String REINIT_ON_RESUME = "cylerel.activity.ibkey.directdebit.reInitOnResume";

    /**
     * Clone of the intent arguments taken at first creation and restored from saved state
     * afterwards; createHostFragment(true) hands out copies of it.
     */
    private Bundle m_originalArgs;

    public static Intent createStartIntent(Context context, int requestId, boolean showInfo) {
        return createStartIntent(context, IbKeyDdHostFragment.createBundle(requestId, false, showInfo));
    }

    public static void startDirectDebitActivity(Context context, int requestId, boolean showInfo) {
        context.startActivity(createStartIntent(context, requestId, showInfo));
    }

    public static Intent createStartIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, IbKeyDdActivity.class);
        intent.putExtra(IbKeyDdActivity.ARGUMENTS, args);
        return intent;
    }

    public static void startDirectDebitActivity(Fragment fragment, int requestId, boolean showInfo) {
        fragment.startActivity(createStartIntent(fragment.requireContext(), requestId, showInfo));
    }

    @Override
    public IbKeyDdHostFragment createHostFragment() {
        return createHostFragment(false);
    }

    @Override
    public IbKeyDdHostFragment createHostFragment(boolean usingStoredArgs) {
        IbKeyDdHostFragment hostFragment = new IbKeyDdHostFragment();
        // Stored arguments are cloned again for each fragment, so the fragment never shares the
        // kept copy; otherwise the current intent's extra is used as is.
        hostFragment.setArguments(usingStoredArgs ? ((Bundle)m_originalArgs.clone()) : getIntent().getBundleExtra(ARGUMENTS));

        // requireViewById throws if the activity layout has no configure view.
        hostFragment.setConfigBtn(requireViewById(R.id.configure));

        return hostFragment;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_directdebit;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        // On first creation the extra is required and an IllegalStateException is thrown without
        // it; both fields are filled before super.onCreateGuarded is called.
        if (savedInstanceState == null) {
            Bundle intentArgs = getIntent().getBundleExtra(ARGUMENTS);
            if (intentArgs == null) {
                throw new IllegalStateException("Mandatory argument missing. Arg. name: " + ARGUMENTS);
            }
            m_originalArgs = (Bundle)intentArgs.clone(); //We keep a copy of the original.
            m_reInitFragmentOnResume = false;
        } else {
            m_reInitFragmentOnResume = savedInstanceState.getBoolean(REINIT_ON_RESUME);
            // From API 33 the typed getParcelable overload is used; older versions use the untyped
            // call.
            m_originalArgs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? savedInstanceState.getParcelable(ORIG_ARGS, Bundle.class)
                    : savedInstanceState.getParcelable(ORIG_ARGS)
                    ;
        }

        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onResumeGuarded() {
        // The flag is cleared before the rebuild, so a pending rebuild runs on one resume only.
        if (m_reInitFragmentOnResume) {
            m_reInitFragmentOnResume = false;
            createAndReplaceHostFragment(getSupportFragmentManager(), true);
        }
        super.onResumeGuarded();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putParcelable(ORIG_ARGS, m_originalArgs);
        outState.putBoolean(REINIT_ON_RESUME, m_reInitFragmentOnResume);
    }

    private boolean m_reInitFragmentOnResume = false;

    @Override
    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        // Missing arguments or a missing ACCOUNT_LIST_INFO throws. Type 1 rebuilds the host
        // fragment from the stored arguments, resets the startup mode and returns without calling
        // super; type 2 only flags a rebuild for onResumeGuarded and then calls super, as do other
        // types and modes.
        if (startupMode == AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
            Bundle argsForDdStartup = getIntent().getBundleExtra(ARGUMENTS);
            if (argsForDdStartup == null) {
                throw new IllegalStateException("Mandatory argument missing. Arg. name: " + ARGUMENTS);
            }
            DdAccounts.AccountListInfo ai;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ai = argsForDdStartup.getParcelable("ACCOUNT_LIST_INFO", DdAccounts.AccountListInfo.class);
            else
                ai = argsForDdStartup.getParcelable("ACCOUNT_LIST_INFO");

            if (ai == null) {
                throw new IllegalStateException("Mandatory argument missing. Arg. name: ACCOUNT_LIST_INFO");
            }
            switch (ai.getListType()) {
                case 1: {
                    createAndReplaceHostFragment(getSupportFragmentManager(), true);
                    AppStartupParamsMgr.resetStartupMode();
                } return;
                case 2: {
                    m_reInitFragmentOnResume = true;
                } break;
                default:
                    break;
            }
        }
        super.processNotLoggedInStartupMode(startupMode);
    }
}
