package cylerel.activity.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.app.R;

/**
 * The main screen: it shows one root page (portfolio, watchlists, orders, ...) as a fragment, the
 * class named by the intent extra "cylerel.root.fragment". Navigating to another root page from
 * the navigation menu replaces the fragment in place.
 */
public class RootContainerActivity extends BaseSingleFragmentActivity<ActivityFeatures> implements NavigationRootCheck {

    public static final String EXTRA_ROOT_FRAGMENT = "cylerel.root.fragment";

    /** A root page shown by this screen. */
    public interface RootPage {
    }

    /** A root page that is a fragment of its own (not a page of a pager). */
    public interface RootFragment extends RootPage {
    }

    /** A root page made of tabs. */
    public interface TabFragment extends RootPage {
    }

    /** A root page that must leave when it was started the wrong way (e.g. from a notification before startup). */
    public interface IncorrectStartupHandler {
        void finishedOnIncorrectStartup();
    }

    /** The fragment class the intent asks for, or null. */
    public static Class<?> rootFragmentClass(Intent intent) {
        Serializable s = intent != null ? intent.getSerializableExtra(EXTRA_ROOT_FRAGMENT) : null;
        if (s instanceof Class) {
            return (Class<?>) s;
        }
        if (s instanceof String) {
            try {
                return Class.forName((String) s);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public ActivityFeatures createFragment() {
        Class<?> fragmentClass = rootFragmentClass(getIntent());
        if (fragmentClass == null || !ActivityFeatures.class.isAssignableFrom(fragmentClass)) {
            logger().err(".createFragment no root fragment in the intent: " + fragmentClass);
            finish();
            return null;
        }
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
        fragment.setArguments(getIntent().getExtras());
        return (ActivityFeatures) fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    @Override
    public boolean openInRoot() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    /** Another root page is asked for: it replaces the one shown (same page: it reconfigures). */
    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        Class<?> fragmentClass = rootFragmentClass(intent);
        ActivityFeatures current = fragment();
        if (fragmentClass == null) {
            return;
        }
        if (current != null && fragmentClass.equals(current.getClass())) {
            reconfigureCurrentFragmentIfNeeded(intent.getExtras());
            return;
        }
        m_fragment = createFragment();
        if (m_fragment != null) {
            registerFragment(m_fragment.getFragment());
        }
    }

    /** The page configuration menu is the root page's own, when it has one (portfolio, orders & trades ...). */
    @Override
    public cylerel.shared.activity.configmenu.PageConfigProvider pageConfigProvider() {
        ActivityFeatures current = fragment();
        return current instanceof cylerel.shared.activity.configmenu.PageConfigProvider ? (cylerel.shared.activity.configmenu.PageConfigProvider) current : super.pageConfigProvider();
    }

    /** A root page came to the front: the title bar follows it. */
    public void onFragmentResumed(ActivityFeatures fragment) {
        if (fragment != null && fragment.getFragment() != null && fragment.getFragment().getActivity() == this) {
            refreshToolbar();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (fragment() == null) {
            finish();
        }
    }
}
