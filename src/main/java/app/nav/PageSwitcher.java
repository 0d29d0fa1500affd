package app.nav;

import android.os.Bundle;

/**
 * Implemented by hosts that can replace the current page with a page of another fragment class.
 */
public interface PageSwitcher {
    /**
     * Switches to the page of the given class with the given arguments.
     * @param fragmentClass class of the page to open
     * @param args arguments for the page
     */
    void switchPage(Class fragmentClass, Bundle args);
}
