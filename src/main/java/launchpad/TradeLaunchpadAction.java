package launchpad;

import app.broker.ContextAction;

/**
 * Opens the trade launchpad from a screen (the app's context action).
 */
public interface TradeLaunchpadAction extends ContextAction {
}
