package cylerel.activity.navmenu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.activity.main.RootContainerActivity;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The screen behind the navigation menu: an empty navigation root whose menu is open, shown after
 * login while no page is picked yet. openDestinationActivity goes on to the root page the user is
 * to land on (given with the intent, or set with setDestination).
 */
public class NavMenuBlankActivity extends BaseActivity<BaseSubscription> implements NavigationRootCheck {

    /** The root page (fragment class) to land on after login, when nothing else asks for one. */
    public static volatile Class<?> s_destination;

    public static void setDestination(Class<?> fragmentClass) {
        s_destination = fragmentClass;
    }

    /** The root page to land on: the intent's, else the one set. */
    public static Class<?> destination(Intent intent) {
        Class<?> fromIntent = RootContainerActivity.rootFragmentClass(intent);
        return fromIntent != null ? fromIntent : s_destination;
    }

    /** Opens the destination root page; the blank screen itself closes. Nothing when there is none. */
    public static boolean openDestinationActivity(AppCompatActivity activity) {
        Class<?> target = destination(activity.getIntent());
        if (target == null) {
            return false;
        }
        Intent intent = new Intent(activity, RootContainerActivity.class);
        intent.putExtra(RootContainerActivity.EXTRA_ROOT_FRAGMENT, target);
        intent.putExtra(OPEN_IN_ROOT, true);
        activity.startActivity(intent);
        if (activity instanceof NavMenuBlankActivity) {
            activity.finish();
        }
        return true;
    }

    @Override
    public boolean openInRoot() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setContentView(new FrameLayout(this));
        refreshToolbar();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        NavigationMenu menu = navigationDrawer();
        if (menu != null) {
            menu.showNavMenu();
        }
    }
}
