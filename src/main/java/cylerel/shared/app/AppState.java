package cylerel.shared.app;

/**
 * The application's state, as AppSessionFacade.getAppState() hands it out. No caller uses
 * members of it yet; implementers add them with their first caller.
 */
public interface AppState {
}
