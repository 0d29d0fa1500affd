package cylerel.shared.web;

import android.app.Activity;

/**
 * Has reference to Web context (usually - activity)
 */
public interface WebHost {
    Activity getActivity();
    /**
     * A non-null window id stops InjectingWebChromeClient from injecting scripts.
     */
    Integer getWindowId();
}
