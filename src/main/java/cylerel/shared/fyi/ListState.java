package cylerel.shared.fyi;

/**
 * Where loading a list (orders, alerts, notifications) stands.
 */
public enum ListState {
    LOADING,
    LOADED,
    EMPTY,
    ERROR
}
