/*
 * Navigates a FragmentActivity to a destination given as a string.
 */
package app.broker;

import androidx.fragment.app.FragmentActivity;

public interface FragmentNavigator {
    void navigate(FragmentActivity activity, String str);
}
