package cylerel.impact.login;

import cylerel.shared.app.AppBuildInfo;

/**
 * Impact login settings: release builds talk to the production OAuth endpoints, debug builds to
 * the test ones.
 */
public final class ImpactLoginConfig {
    private ImpactLoginConfig() {
    }

    public static boolean isProduction() {
        return !AppBuildInfo.isDebugBuild();
    }
}
