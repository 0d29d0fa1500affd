package cylerel.activity.video;

/**
 * Callbacks a VideoFragment makes to its parent fragment or activity.
 */
public interface WebAppContainer {
    void toggleWebAppSize(boolean fullScreen, String title);

    void requestPip();
    void onWebAppBack();
}
