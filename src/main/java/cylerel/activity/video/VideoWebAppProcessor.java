package cylerel.activity.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import util.LogSink;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.app.R;

/**
 * Web-app processor for VideoFragment. It creates a FullScreenWebChromeClient wired to the regular
 * and full-screen video layouts and to an AutoRotateListener. It then stores that client on the
 * fragment, so the fragment's back handling and full-screen checks can reach it. It also
 * configures the WebView to start media without a user gesture and to refuse universal access from
 * file URLs.
 */
public class VideoWebAppProcessor extends RestApiWebAppProcessor {
    protected final VideoFragment fragment;

    public VideoWebAppProcessor(final VideoFragment fragment, final WebAppHost host) {
        super(host);
        this.fragment = fragment;
    }

    /**
     * Exposes the protected logger to FullScreenWebChromeClient.
     */
    public static LogSink loggerOf(VideoWebAppProcessor processor) {
        return processor.logger();
    }

    @Override
    public String getProcessorName() {
        return "VideoFragment.Gen2BaseWebAppProcessor";
    }

    @Override
    public WebChromeClient createWebChromeClient2() {
        final BaseActivity activity = (BaseActivity) getActivity();
        logger().log("createWebChromeClient() activity=" + activity);
        // Each layout is looked up in the activity's content root first, then in the fragment's
        // content view. It stays null if neither contains it.
        View nonFullScreenView = activity.findViewByIdFromContentRoot(R.id.non_full_screen_video_layout);
        if (nonFullScreenView == null && fragment.contentView() != null) {
            nonFullScreenView = fragment.contentView().findViewById(R.id.non_full_screen_video_layout);
        }

        ViewGroup fullScreenView = (ViewGroup) activity.findViewByIdFromContentRoot(R.id.full_screen_video_layout);
        if (fullScreenView == null && fragment.contentView() != null) {
            fullScreenView = fragment.contentView().findViewById(R.id.full_screen_video_layout);
        }

        logger().log(" nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);

        // A fresh listener is made per chrome client. It stays idle until
        // FullScreenWebChromeClient enables it on a full-screen change.
        final AutoRotateListener listener = new AutoRotateListener(activity, activity);
        // This processor serves both as the owner that supplies the activity and as the WebHost.
        VideoFragment.setVideoWebChromeClient(fragment, new FullScreenWebChromeClient(this, nonFullScreenView, fullScreenView, this, listener));
        // Returns the same instance just stored on the fragment.
        return VideoFragment.getVideoWebChromeClient(fragment);
    }

    @Override
    public void configureWebView(final WebView webView) {
        super.configureWebView(webView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Lets video start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
    }
}
