/*
 * Shows a view by Context or a Fragment, each with an enabled flag, and builds an Intent from a
 * Context.
 */
package app.broker;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public interface ViewNavigator {
    void showView(Context context, boolean enabled, boolean immediate);

    Intent intentFor(Context context);

    void showFragment(Fragment fragment, boolean enabled);
}
