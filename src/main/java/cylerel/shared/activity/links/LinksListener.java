package cylerel.shared.activity.links;

import android.app.Activity;

/**
 * Shows the links of a link group (e.g. the research links of the navigation menu) and is told
 * when they change.
 */
public interface LinksListener {

    /** The screen the links are shown on. */
    Activity getActivity();

    /** The screen has bulletins to show among the links. */
    boolean hasBulletins();

    /** The links changed: show them again. */
    void notifyChange();
}
