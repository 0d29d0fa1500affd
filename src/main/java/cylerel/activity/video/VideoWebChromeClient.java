/*
 * Moves a WebView's full-screen video view into a separate container and back. onShowCustomView
 * posts work that hides nonFullScreenView, attaches the frame to fullScreenView and reports true
 * through onFullScreenChanged. onHideCustomView posts the reverse and reports false. The
 * fullScreen, callback and customView fields carry state between those two posted runs, and
 * handleBackPressed uses fullScreen to decide whether to leave full screen. Subclasses react
 * through onFullScreenChanged.
 */
package cylerel.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import cylerel.shared.web.InjectingWebChromeClient;
import cylerel.shared.web.WebHost;

import utils.LogUtils;

public abstract class VideoWebChromeClient extends InjectingWebChromeClient {

  public final View nonFullScreenView; // hidden while the video is full screen
  public final ViewGroup fullScreenView; // receives the custom view while the video is full screen
  public boolean fullScreen; // whether the video is currently shown full screen
  /**
   * Held only while full screen; the hide run clears it after notifying it.
   */
  public WebChromeClient.CustomViewCallback callback;
  /**
   * The frame last added to fullScreenView; hiding removes it from the container but leaves this
   * field set.
   */
  public FrameLayout customView;

  public VideoWebChromeClient(View nonFullScreenView, ViewGroup fullScreenView, WebHost host) {
    super(host);
    LogUtils.logDebug(
        "VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
    this.nonFullScreenView = nonFullScreenView;
    this.fullScreenView = fullScreenView;
  }

  /**
   * Notifies the class that the back key has been pressed by the user.
   *
   * @return Returns false if nothing is done, or true if the back key was consumed
   */
  public boolean handleBackPressed() {
    LogUtils.logInfo("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + fullScreen);

    // The back press is consumed at once, but the exit is posted, so fullScreen stays true until
    // that run completes.
    if (fullScreen) {
      onHideCustomView();
      return true;
    }
    return false;
  }

  public boolean isFullScreen() {
    return fullScreen;
  }

  public abstract void onFullScreenChanged(boolean fullScreen);

  @Override
  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    try {
      LogUtils.logDebug("onShowCustomView: " + view);
      // Views that are not a FrameLayout are ignored: nothing is stored and fullScreen stays
      // false.
      if (view instanceof FrameLayout) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // which the outer catch logs. The posted run executes after this call returns.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            try {
              final FrameLayout frame = (FrameLayout) view;
              LogUtils.logDebug(" focusedChild: " + frame.getFocusedChild() + "; m_nonFullScreenView: "
                  + nonFullScreenView + "; m_fullScreenView: " + fullScreenView);
              VideoWebChromeClient.this.callback = callback;
              customView = frame;

              nonFullScreenView.setVisibility(View.GONE);

              fullScreenView.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
              fullScreenView.setVisibility(View.VISIBLE);
              // Set only after the frame is attached, so a back press or hide request before this
              // run finds false and does nothing.
              fullScreen = true;

              onFullScreenChanged(true);
            } catch (Exception e) {
              LogUtils.logErrorWithCause("onShowCustomView.post error: " + e, e);
            }
          }
        });
      }
    } catch (Exception e) {
      LogUtils.logErrorWithCause("onShowCustomView error: " + e, e);
    }
  }

  @Override
  public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
    // requestedOrientation is ignored; both overloads share the same path.
    onShowCustomView(view, callback);
  }

  @Override
  public void onHideCustomView() {
    LogUtils.logDebug("onHideCustomView() m_isVideoFullScreen=" + fullScreen);
    if (fullScreen) {
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          // The callback is notified only while the container is attached to a window; the view
          // cleanup below runs either way.
          if (fullScreenView.isAttachedToWindow()) {
            if (callback != null) {
              try {
                callback.onCustomViewHidden();
              } catch (Exception e) {
                LogUtils.logErrorWithCause("Error calling callback.onCustomViewHidden(): " + e, e);
              }
            }
          }
          nonFullScreenView.setVisibility(View.VISIBLE);
          fullScreenView.removeView(customView);
          fullScreenView.setVisibility(View.GONE);
          fullScreen = false;
          callback = null;

          onFullScreenChanged(false);
        }
      });
    }
  }

}
