package cylerel.activity.base;

import cylerel.shared.activity.base.BaseSubscription;

/**
 * The fragment base shared by the app's screens and the screens of the other product flavour; it
 * is a BaseFragment with nothing added.
 */
public abstract class SharedBaseFragment<T extends BaseSubscription> extends BaseFragment<T> {

    /** The layout of the fragment's account chooser (AccountChooserHelper); 0: the chooser's own view. */
    public int accountSelectorLayout() {
        return 0;
    }
}
