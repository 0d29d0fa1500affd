/*
 * Reacts to the web view entering or leaving full screen by reconfiguring the owning processor's
 * activity. Full screen hides the toolbar, locks orientation to sensor landscape, and sets the
 * full-screen and keep-screen-on window flags with low-profile system UI. Leaving full screen
 * reverses each of these and restores sensor orientation. The orientation listener is enabled on
 * both transitions, so it can hand rotation back once the device turns sideways. Nothing happens
 * when the processor has no activity.
 */
package cylerel.activity.video;

import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.WebHost;

public class FullScreenWebChromeClient extends VideoWebChromeClient {

    private final VideoWebAppProcessor owner;
    private final OrientationEventListener listener;

    public FullScreenWebChromeClient(VideoWebAppProcessor owner,
                              View nonFullScreenView,
                              ViewGroup fullScreenLayout,
                              WebHost webHost, OrientationEventListener listener) {
        super(nonFullScreenView, fullScreenLayout, webHost);
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFullScreenChanged(final boolean isFullScreen) {
        final BaseActivity activity = (BaseActivity) owner.getActivity();
        VideoWebAppProcessor.loggerOf(owner).debug(".onToggledFullScreen(fullScreen=" + isFullScreen + "), activity=" + activity);
        // The owner's activity can be null, for example when detached, and then no window or
        // toolbar is touched.
        if (activity == null) {
            return;
        }
        BaseUIUtil.setViewVisible(activity.getTwsToolbar(), !isFullScreen);
        // Full screen forces landscape in either direction; otherwise the sensor chooses freely.
        activity.setRequestedOrientation(isFullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        listener.enable(); // releases the forced orientation once the device is turned sideways
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (isFullScreen) {
            // Both flags are set together and cleared together, so leaving full screen also drops
            // keep-screen-on.
            attributes.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            attributes.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Changes to the attributes take effect only once they are written back to the window
        // here.
        window.setAttributes(attributes);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(isFullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
