package cylerel.activity.webdrv.restapiwebapp.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

import cylerel.activity.base.BaseFragment;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.component.AccountChooser;

/**
 * A screen part holding the account selector on top of one web app fragment (its child,
 * createChildWebAppFragment). The leaf activity (BaseLeafWebActivityAccountSelectorAware) hands it
 * new intents, nav menu clicks and back presses, which go on to the web app fragment.
 */
public abstract class BaseContainerForWebAppWithAccountSelector<F extends WebDrivenFragment> extends BaseFragment<BaseSubscription> {

    private AccountChooser m_accountChooser;
    /** The web app fragment shown (see child()), null until it is added. */
    protected F m_childFragment;

    /** The web app fragment this container shows. */
    public abstract F createChildWebAppFragment();

    /** Whether the selector offers this allocation group; all are by default. */
    public boolean accountAcceptable(account.Account account) {
        return true;
    }

    /** The allocation kinds the selector lists after the accounts (AccountChoicerView.showAllocations mask); none by default. */
    public long accountChooserAllocations() {
        return 0L;
    }

    /** Whether the account selector is shown above the web app; it is by default. */
    public boolean accountChooserEnabled() {
        return true;
    }

    /** The selector's place stays visible for the server name watermark (a named server). */
    public boolean showWaterMark() {
        return util.StringUtils.isNotEmpty(control.Control.getInstance().getDisplayServerName());
    }

    /** Choosing an account changes the app's account (else only this web app's). */
    public boolean changeAccountInApp() {
        return true;
    }

    /** Opens the web app's search; false when it has none (the default). */
    public boolean startSearch(android.app.Activity activity) {
        return false;
    }

    /** A plain subscription: the container itself only shows the child and the selector. */
    public static class ContainerSubscription extends BaseSubscription {
        public ContainerSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ContainerSubscription(key);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_app_with_account_selector, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        View selectorContainer = view.findViewById(R.id.account_selector_container);
        if (selectorContainer != null) {
            selectorContainer.setVisibility(accountChooserEnabled() || showWaterMark() ? View.VISIBLE : View.GONE);
        }
        // A rebuilt view needs its own selector attached to its container.
        m_accountChooser = null;
        if (accountChooserEnabled()) {
            m_accountChooser = AccountChooser.create(getContext());
            m_accountChooser.setCompactMode(false);
            m_accountChooser.choicerView().changeAccount(changeAccountInApp());
            long allocations = accountChooserAllocations();
            m_accountChooser.choicerView().showAllocations(allocations);
            if (allocations != 0) {
                java.util.List<String> acceptable = new java.util.ArrayList<>();
                for (account.Account a : account.AllocationDataHolder.getAllocations(allocations)) {
                    if (accountAcceptable(a)) {
                        acceptable.add(a.getId());
                    }
                }
                m_accountChooser.choicerView().allowedAllocIds(acceptable);
            }
            m_accountChooser.attachTo((ViewGroup) view.findViewById(R.id.account_selector_container));
        }
        if (child() == null) {
            F child = createChildWebAppFragment();
            if (child != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.web_app_child_container, child).commitNow();
            }
        }
        m_childFragment = child();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
    }

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        super.onPauseGuarded();
    }

    /** The web app fragment shown, once added. */
    @SuppressWarnings("unchecked")
    public F child() {
        if (!isAdded()) {
            return null;
        }
        Fragment f = getChildFragmentManager().findFragmentById(R.id.web_app_child_container);
        return f instanceof WebDrivenFragment ? (F) f : null;
    }

    /** The screen's layout changed: the selector lays itself out again. */
    public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        if (m_accountChooser != null && (right - left != oldRight - oldLeft)) {
            m_accountChooser.update();
        }
    }

    public void onNewIntent(Intent intent) {
        F child = child();
        if (child != null) {
            child.onNewIntent(intent);
        }
    }

    public boolean isPrivacyModeToggleEnabled() {
        F child = child();
        return child != null && child.isPrivacyModeToggleEnabled();
    }

    /** As WebDrivenFragment.onNavMenuClick: null consumed, false default handling, true back. */
    public Boolean onNavMenuClick(View view) {
        F child = child();
        return child != null ? child.onNavMenuClick(view) : Boolean.FALSE;
    }

    /** A result of a screen the web app opened (the calendar's contract search) goes on to the web app. */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        F child = child();
        if (child != null) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** true when the web app handled the back press. */
    public boolean onBackPressed() {
        F child = child();
        return child != null && child.onBackPressed();
    }
}
