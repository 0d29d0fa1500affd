package cylerel.activity.webdrv;

/**
 * The configure menu a web app asks the native screen to show: none (closed), or the one of the
 * markets web app.
 */
public enum WebappConfigureMenuState {
    CLOSED,
    MARKETS_GENERAL
}
