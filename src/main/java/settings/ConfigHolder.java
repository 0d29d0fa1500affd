/*
 * Shares the latest config across threads; it is null until the first set.
 */
package settings;

/** Holds the last ServerConfig received. */
public class ConfigHolder {

    private volatile ServerConfig config;

    public ServerConfig get() {
        return config;
    }

    public void set(ServerConfig config) {
        this.config = config;
    }
}
