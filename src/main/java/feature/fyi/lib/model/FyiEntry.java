package feature.fyi.lib.model;

/**
 * An entry of the FYI list: a notification from the server, or a notice the app adds itself.
 */
public abstract class FyiEntry {
}
