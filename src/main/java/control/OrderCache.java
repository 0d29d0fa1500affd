package control;

/**
 * What the screens ask of the session's loaded data through Control.getOrderCache(): whether a
 * login's data is loaded, whether the connection is closed or the stores paused (read-only), and
 * what kind of login it is (paper, demo, restricted by the server's FEATURES flag "restricted").
 */
public class OrderCache {
    private final Control control;

    public OrderCache(Control control) {
        this.control = control;
    }

    public boolean isLoaded() {
        return control.isLoggedIn();
    }

    public boolean isClosed() {
        return !control.isConnected();
    }

    public boolean isPaused() {
        return control.getStateHolder().isReadOnly();
    }

    public boolean isPaper() {
        return control.isPaperTradingUsed();
    }

    public boolean isDemo() {
        return Control.isDemoMode();
    }

    public boolean isRestricted() {
        return control.getStateHolder().has("restricted");
    }
}
