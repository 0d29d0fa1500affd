package cylerel.activity.base;

/**
 * Contract for a host that manages a header FYI button.
 */
public interface HeaderFyiHost {

    /**
     * Provides access to the shared BaseLogic instance.
     */
    BaseLogic baseLogic();

    /**
     * Determines if the header FYI button should be shown.
     *
     * @return true if the button should be displayed, false otherwise
     */
    boolean showHeaderFyiButton();
}
