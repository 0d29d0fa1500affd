package cylerel.activity.ibkey;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import util.LogSink;

import utils.TaggedLogger;

/**
 * A screen that shows one IB Key flow: its content is the host fragment createHostFragment makes
 * (kept across recreation), and back goes to the flow first. Screens that are not allowed to show
 * (allowedToShow) finish at once. On phones the screen stays in portrait.
 */
public abstract class IbKeyActivity<H extends IbKeyHostFragment> extends BaseActivity<BaseSubscription> implements PageConfigProvider {
    public static final String HOST_FRAGMENT_TAG = "cylerel.activity.ibkey.HostFragment";
    public static final LogSink LOG = new TaggedLogger("IbKey");

    public abstract H createHostFragment();

    /** usingStoredArgs: recreate the fragment from the arguments the screen was started with. */
    public H createHostFragment(boolean usingStoredArgs) {
        return createHostFragment();
    }

    @SuppressWarnings("unchecked")
    public H getHostFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(HOST_FRAGMENT_TAG);
        return (H) f;
    }

    public void createAndReplaceHostFragment(FragmentManager fragmentManager, boolean usingStoredArgs) {
        H fragment = createHostFragment(usingStoredArgs);
        if (fragment != null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment, HOST_FRAGMENT_TAG).commitNow();
        }
    }

    /** Whether the screen follows the login in progress (its dialogs show on this screen). */
    public boolean bindToLoginSubscription() {
        return false;
    }

    /** False finishes the screen as soon as it is created. */
    public boolean allowedToShow() {
        return true;
    }

    /** Screens opened from links run in their own task, which closes with them. */
    public boolean runInSeparateTask() {
        return false;
    }

    public void lockPortraitIfPhone() {
        if (!BaseUIUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean allowedToCreate(boolean restored) {
        return super.allowedToCreate(restored) && allowedToShow();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        lockPortraitIfPhone();
        setContentView(R.layout.single_fragment);
        if (getHostFragment() == null) {
            createAndReplaceHostFragment(getSupportFragmentManager(), false);
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    /** The page configuration menu shows when the screen has items (BaseActivity's own answer is for screens without a menu). */
    @Override
    public boolean configItemsPresent() {
        return PageConfigProvider.super.configItemsPresent();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        H host = getHostFragment();
        IbKeyFragmentController.BackPressedResult result = host != null
                ? host.onBackPressed() : IbKeyFragmentController.BackPressedResult.NOT_HANDLED;
        if (!result.m_handled) {
            super.onBackPressed();
        } else if (result.m_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        if (runInSeparateTask()) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }
}
