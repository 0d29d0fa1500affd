package startup;

import app.broker.AppServices;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * Starts the platform from the Application itself (context Service), so the connection begins
 * before the first screen asks for it; the first screen then switches it to its own context.
 * TwsApp starts it when the session's flags enable it.
 */
public final class StartupService {

    private static final StartupService s_instance = new StartupService();

    private StartupService() {
    }

    public static StartupService getInstance() {
        return s_instance;
    }

    public void start() {
        if (AppServices.isInitialized()) {
            AppServices.setPlatformContext(BaseTwsPlatform.PlatformContext.Service);
        }
    }
}
