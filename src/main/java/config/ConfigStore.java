package config;

/**
 * The session's configuration store, as AppSessionFacade.getConfigStore() hands it out. No caller
 * uses members of it yet; implementers add them with their first caller.
 */
public interface ConfigStore {
}
