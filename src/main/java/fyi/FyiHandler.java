package fyi;

/**
 * Handler of the FYI events tagged for one screen (AppServiceLocator.getFyiHandler(tag)); the
 * same type as events.EventHandler, which TwsPlatformBridge returns for it.
 */
public interface FyiHandler {
}
