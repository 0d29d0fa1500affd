package cylerel.shared.activity.configmenu;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that offers a page configuration menu (the vertical ellipsis): the items it lists, and
 * whether there are any, which decides if the menu icon shows.
 */
public interface PageConfigProvider {

    /** Id of the page configuration dialog among the activity's managed dialogs. */
    int PAGE_CONFIG_DIALOG_ID = 82;

    /** The menu's items, in order; none by default. */
    default List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    default boolean configItemsPresent() {
        List<PageConfigContext> items = configItemsList();
        return items != null && !items.isEmpty();
    }

    /** Closes the page configuration dialog of the screen's activity, if it is open. */
    default void dismissPageConfigurationDialog() {
        Activity activity = this instanceof Activity ? (Activity) this
                : this instanceof Fragment ? ((Fragment) this).getActivity() : null;
        if (activity != null) {
            activity.removeDialog(PAGE_CONFIG_DIALOG_ID);
        }
    }
}
