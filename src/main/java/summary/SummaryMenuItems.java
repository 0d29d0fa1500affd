package summary;

import cylerel.activity.navmenu.NavMenuItemsSource;

/**
 * The items of the account summary menu (the menu shown in account summary mode). The menus
 * showing them listen here.
 */
public final class SummaryMenuItems extends NavMenuItemsSource {

    public static final SummaryMenuItems instance = new SummaryMenuItems();

    private SummaryMenuItems() {
    }
}
