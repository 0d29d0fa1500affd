/*
 * Runs the video web app in a WebView and connects it to picture-in-picture. Before loading, it
 * builds a VideoSubscription from link arguments and appends the feed id to the load URL. It
 * routes web-app size requests to its WebAppContainer. While in picture-in-picture it keeps a
 * broadcast receiver registered for the Play and Pause remote actions. Each action sends a focus
 * message to the web app and swaps the button to the opposite action. The chrome client is stored
 * here by VideoWebAppProcessor and is consulted on back presses and full-screen checks.
 */
package cylerel.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.PictureInPictureUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import utils.LogUtils;

import webdrv.WebAppLoadData;
import webdrv.WebAppType;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    /**
     * The same action string is used by the PendingIntents built in videoAction and by the
     * receiver's IntentFilter, and button taps arrive only while the two match.
     */
    private static final String ACTION_VIDEO_CONTROL = "cylerel.activity.video.control";
    private static final String VIDEO_FEED_ID_QUERY_KEY = "activeFeed";
    /**
     * Each control code also serves as the PendingIntent request code, which keeps the Play and
     * Pause intents distinct even though they differ only in extras.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    /**
     * MAX_VALUE means no custom layout was set, so getWebDrivenLayout falls back to the base
     * layout.
     */
    private int m_customLayout = Integer.MAX_VALUE;
    /**
     * Lets handlePipButtonReceiver register or unregister only when the wanted state differs from
     * the current one.
     */
    private boolean m_receiverRegistered = false;
    private VideoWebChromeClient m_videoWebChromeClient;
    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!StringUtils.equals(intent.getAction(), ACTION_VIDEO_CONTROL)) {
                return;
            }
            // A missing extra reads as 0, matches no case, and is ignored.
            int controlType = intent.getIntExtra("cylerel.activity.video.extra_control_type", 0);
            Activity hostActivity = getActivity();
            switch (controlType) {
                case CONTROL_TYPE_PLAY:
                    try {
                        // Play tells the web app it is gaining focus, then replaces the window's
                        // actions with a Pause button.
                        sendToWebApp(controlMessageFor(VideoFragment.this, VideoMode.PLAY));
                        hostActivity.setPictureInPictureParams(new PictureInPictureParams.Builder()
                                .setActions(VideoFragment.getPipRemoteActions(hostActivity, VideoMode.PLAY)).build());
                    } catch (JSONException ex) {
                        logger().log("JSON error on play video action: " + ex.getMessage(), true);
                    }
                    break;
                case CONTROL_TYPE_PAUSE:
                    try {
                        // Pause tells the web app it is losing focus, then replaces the window's
                        // actions with a Play button.
                        sendToWebApp(controlMessageFor(VideoFragment.this, VideoMode.PAUSE));
                        hostActivity.setPictureInPictureParams(new PictureInPictureParams.Builder()
                                .setActions(VideoFragment.getPipRemoteActions(hostActivity, VideoMode.PAUSE)).build());
                    } catch (JSONException ex) {
                        logger().log("JSON error on pause video action: " + ex.getMessage(), true);
                    }
                    break;
            }
        }
    };

    public void customLayout(int layout) {
        m_customLayout = layout;
    }

    @Override
    public int getWebDrivenLayout() {
        return m_customLayout == Integer.MAX_VALUE ? super.getWebDrivenLayout() : m_customLayout;
    }

    /**
     * Add pip remote action mode for video
     *
     * @param videoMode with values: PLAY, PAUSE
     * @return remote actions for pip mode based on video mode
     */
    public static ArrayList<RemoteAction> getPipRemoteActions(final Context context, final VideoMode videoMode) {
        ArrayList<RemoteAction> remoteActions = new ArrayList<>();
        // The offered button is the opposite of the given mode: PLAY yields one Pause action, and
        // PAUSE yields one Play action.
        switch (videoMode) {
            case PLAY:
                remoteActions.add(videoAction(context, CONTROL_TYPE_PAUSE, CONTROL_TYPE_PAUSE,
                        android.R.drawable.ic_media_pause, "Pause"));
                break;
            case PAUSE:
                remoteActions.add(videoAction(context, CONTROL_TYPE_PLAY, CONTROL_TYPE_PLAY,
                        android.R.drawable.ic_media_play, "Play"));
                break;
            default:
                LogUtils.logError("Get video actions error. Unknown video mode = " + videoMode);
                break;
        }
        return remoteActions;
    }

    private static RemoteAction videoAction(Context context, int requestCode, int controlType, int icon, String action) {
        // PendingIntents that match in action and request code are reused by the system even when
        // their extras differ, so the distinct request codes keep Play and Pause from collapsing
        // into one.
        PendingIntent intent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(ACTION_VIDEO_CONTROL)
                        .putExtra("cylerel.activity.video.extra_control_type", controlType),
                PendingIntent.FLAG_IMMUTABLE);
        Icon playIcon = Icon.createWithResource(context, icon);

        // The action text serves as both the title and the content description.
        return new RemoteAction(playIcon, action, action, intent);
    }

    @Override
    public RestApiWebAppProcessor createWebDrivenWebAppProcessor() {
        return new VideoWebAppProcessor(this, this);
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    public void onToggleWebappSize(final String size, final String title) {
        logger().debug(".onToggleWebappSize() size=" + size + "; title=" + title);
        // The size handling is posted to the activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "regular" maps to false and "extended" to true. "condensed" requests
                // picture-in-picture and yields null, as does any other value. A null result skips
                // both the container toggle and the subscription update.
                final Boolean fullScreen = StringUtils.equals(size, "regular") ? Boolean.FALSE :
                        StringUtils.equals(size, "extended") ? Boolean.TRUE :
                                StringUtils.equals(size, "condensed") ? requestPip() : null;
                logger().log(".onToggleWebappSize() size=" + size + "; webAppFullScreen=" + fullScreen +
                        "; title=" + title);
                if (fullScreen != null) {
                    final WebAppContainer container = containerOf(VideoFragment.this);
                    if (container != null) {
                        container.toggleWebAppSize(fullScreen, title);
                        // The subscription's active flag mirrors the full-screen state, and
                        // isWebAppFullScreen reads it back.
                        getOrCreateSubscription().setActive(fullScreen, title);
                    }
                }
            }

            // Condensed size switches to picture-in-picture and leaves the full-screen state unchanged
            private Boolean requestPip() {
                final WebAppContainer container = containerOf(VideoFragment.this);
                if (container != null) {
                    container.requestPip();
                }
                return null;
            }
        });
    }

    public static WebAppContainer containerOf(final VideoFragment fragment) {
        return fragment.locateContainer();
    }

    private WebAppContainer locateContainer() {
        // A parent fragment that implements WebAppContainer takes precedence over the activity. If
        // neither implements it, the result is null.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof WebAppContainer) {
            return (WebAppContainer) parentFragment;
        }
        if (getActivity() instanceof WebAppContainer) {
            return (WebAppContainer) getActivity();
        }
        return null;
    }

    public void onWebAppBack() {
        // Back requests from the web app are ignored unless the fragment is resumed.
        if (isResumed()) {
            WebAppContainer container = locateContainer();
            if (container != null) {
                container.onWebAppBack();
            }
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        final VideoSubscription sub = new VideoSubscription(key);
        if (getArguments().containsKey("cylerel.tws.link.tool") && getArguments().containsKey("cylerel.uri.query")) {
            final String url = new Uri.Builder().scheme("tws")
                    .authority(getArguments().getString("cylerel.tws.link.tool"))
                    .encodedQuery(getArguments().getString("cylerel.uri.query")).toString();
            sub.setUrl(url);
        }
        return sub;
    }

    @Override
    public String loggerName() {
        return "VideoFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // On attach, the receiver is brought in line with the activity's current
        // picture-in-picture state.
        handlePipButtonReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Passing false unregisters the receiver if it is still registered.
        handlePipButtonReceiver(false);
    }

    public void webAppFullScreen(boolean fullScreen, String data) {
        getSubscription().setActive(fullScreen, data);
    }

    @Override
    public String getTitle() {
        return StringUtils.notNull(getOrCreateSubscription().getTitle());
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = webView();
        VideoWebChromeClient videoWebChromeClient = m_videoWebChromeClient;
        logger().log(".onBackPressed() webView=" + webView + "; videoWebChromeClient=" + videoWebChromeClient, true);
        // Both the WebView and the chrome client are needed here. The client gets the first chance
        // to handle the press, then the subscription navigates back. The press counts as consumed
        // either way, and false lets the caller handle it.
        if (webView != null && videoWebChromeClient != null) {
            boolean handled = videoWebChromeClient.handleBackPressed();
            logger().log(" handled by videoWebChromeClient=" + handled, true);
            if (!handled) {
                getOrCreateSubscription().navigateBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Each mode change restores sensor orientation, then registers the receiver on entry or
        // unregisters it on exit.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        handlePipButtonReceiver(isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        super.onPipModeCloseWithDismiss();
        // After the window is dismissed, back navigation is turned off on the subscription.
        getSubscription().setBackEnabled(false);
    }

    public boolean isVideoFullScreen() {
        // This is false until VideoWebAppProcessor has created the chrome client.
        return m_videoWebChromeClient != null && m_videoWebChromeClient.isFullScreen();
    }

    public boolean isWebAppFullScreen() {
        return getOrCreateSubscription().isActive();
    }

    @Override
    public void loadWebViewData(WebAppLoadData loadData) {
        BaseBundle args = getArguments();
        if (args != null && args.containsKey("cylerel.activity.video.extra_video_feed_id")) {
            // For example, a load URL of video.html with feed id 7 becomes
            // video.html?activeFeed=7.
            String url = Uri.parse(loadData.getUrl()).
                    buildUpon().
                    appendQueryParameter(VIDEO_FEED_ID_QUERY_KEY, args.getString("cylerel.activity.video.extra_video_feed_id")).
                    toString();
            loadData.setUrl(url);
        }
        super.loadWebViewData(loadData);
    }

    private void handlePipButtonReceiver() {
        if (PictureInPictureUtils.isPictureInPictureSupported()) {
            // Uses the activity's live mode, so attaching while already in picture-in-picture
            // registers the receiver straight away.
            handlePipButtonReceiver(getActivity().isInPictureInPictureMode());
        }
    }

    private void handlePipButtonReceiver(boolean isInPip) {
        BaseActivity activity = getBaseActivity();
        // Returns early when the state already matches. This avoids registering twice and
        // unregistering a receiver that is not registered, which throws IllegalArgumentException.
        if (!PictureInPictureUtils.isPictureInPictureSupported() || activity == null || m_receiverRegistered == isInPip) {
            return;
        }
        try {
            if (isInPip) {
                activity.registerReceiverApiIndependently(m_receiver, new IntentFilter(ACTION_VIDEO_CONTROL), false);
				m_receiverRegistered = true;
            } else {
                activity.unregisterReceiver(m_receiver);
                if (m_videoWebChromeClient != null) {
                    // Leaving picture-in-picture also gives the chrome client a back press, as the
                    // back button would.
                    m_videoWebChromeClient.handleBackPressed();
                }
                m_receiverRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            // The flag is not updated on failure, so the next call tries the same change again.
            logger().err("Error registering / unregistering receiver - invalid state");
        }
    }

    private String getVideoControlMessage(VideoMode videoMode) throws JSONException {
        JSONObject videoControl = new JSONObject();
        // PLAY produces {"action":"gaining_focus","data":""} and PAUSE produces "losing_focus".
        videoControl.put("action", videoMode == VideoMode.PLAY
                ? "gaining_focus" : videoMode == VideoMode.PAUSE
                ? "losing_focus" : "UNKNOWN");
        videoControl.put("data", "");
        return videoControl.toString();
    }

    /**
     * This accessor and the setter below let VideoWebAppProcessor store the client it creates and
     * return it.
     */
    public static VideoWebChromeClient getVideoWebChromeClient(VideoFragment fragment) {
        return fragment.m_videoWebChromeClient;
    }

    public static void setVideoWebChromeClient(VideoFragment fragment, VideoWebChromeClient videoWebChromeClient) {
        fragment.m_videoWebChromeClient = videoWebChromeClient;
    }

    public static String controlMessageFor(VideoFragment fragment, VideoMode videoMode) throws JSONException {
        return fragment.getVideoControlMessage(videoMode);
    }

    public enum VideoMode {
        PLAY, PAUSE
    }

}
