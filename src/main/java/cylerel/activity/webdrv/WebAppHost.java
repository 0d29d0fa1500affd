/*
 * Describes what a web app host supplies: its WebView and content view, loading indicators,
 * request processor, subscription, activity, and channels for sending messages or HTTP responses
 * to the page. Default methods set fixed WebView preferences, such as no overscroll, a transparent
 * background and no new windows. They also decide SSO handling, compare the subscription URL with
 * the loaded one, and update the loading UI. showLoadResult and onAttemptToLoadEmptyURL are the
 * two ways the loading state ends in the UI.
 */
package cylerel.activity.webdrv;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import util.StringUtils;

import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.web.WebAppData;

import ssoserver.RestWebAppSsoParamsMgr;

import webdrv.WebAppLoadData;
import webdrv.WebAppType;

public interface WebAppHost {
  WebView webView();
  View contentView();

  ProgressBar loadingProgressBar();
  View loadingSign();
  TextView loadingText();

  boolean pageLoaded();
  void loadWebViewData(WebAppLoadData urlToLoad);
  WebView renewWebView();
  RestApiWebAppProcessor webAppProcessor();

  default boolean handlesSSO() {
    // True only when the web app type needs an SSO token and the SSO type checked by
    // isSsoRestricted is allowed.
    return webappType().needSSOToken() && !isSsoRestricted();
  }

  static boolean isSsoRestricted() {
    return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
  }

  void sendHandshakeIfNeeded();

  void onWebappReady(String appName, Integer version);

  WebDrivenSubscription subscription();

  Activity activity();
  WebAppType webappType();
  Resources getResources();

  default boolean supportsWebappHeightInstruction() {
    return false;
  }
  default int webViewOverscrollMode(){
    return WebView.OVER_SCROLL_NEVER;
  }
  boolean isWebViewZoomAllowed();

  default boolean isWebViewVScrollVisible() {
    return true;
  }

  default boolean isWebViewHScrollVisible() {
    return true;
  }

  default int webViewBackgroundColor() {
    return Color.TRANSPARENT;
  }

  default boolean isWebViewMediaPlaybackRequiresUserGesture() {
    return false;
  }

  default boolean allowToOpenNewWindow() {
    return false;
  }

  void sendToWebApp(String msg);
  void sendHttpResponseToWebApp(String msg);

  /**
   * True when there is no subscription, when its URL is null, or when its URL equals the loaded
   * one. Example: subscription "x" with nothing loaded gives false, and subscription "x" with "x"
   * loaded gives true.
   */
  default boolean contentIsEmpty() {
    WebAppData webAppData = webAppProcessor().getWebAppData();
    String path = null;
    String loadedUrl = (webAppData == null) ? null : webAppData.getUrl();
    WebDrivenSubscription subscription = subscription();
    if (subscription != null) {
      path = subscription.getUrl();
    }
    return path == null || StringUtils.equals(path, loadedUrl);
  }

  default String expectedMimeTypeForDownload() {
    return "application/pdf";
  }

  /**
   * Does nothing without a WebView. messageId is set directly as the text, and the progress bar
   * stays visible only for result 200.
   */
  static void showLoadResult(int result, String messageId, WebAppHost helper) {
    if (helper.webView() != null) {
      WebDrivenSubscription.setLoadingState(false, helper);
      TextView loadingText = helper.loadingText();
      if (loadingText != null) {
        loadingText.setText(messageId);
      }
      BaseUIUtil.setVisible(helper.loadingSign(), false);
      if (helper.loadingProgressBar() != null) {
        BaseUIUtil.setVisible(helper.loadingProgressBar(), result == 200);
      }
    }
  }

  /**
   * Hides the WebView and loading sign and shows the failure string, if the host has a loading
   * text view.
   */
  default void onAttemptToLoadEmptyURL() {
    BaseUIUtil.setVisible(webView(), false);
    TextView loadingText = loadingText();
    if (loadingText != null) {
      loadingText.setText(R.string.WEB_APP_LOADING_FAILED);
      BaseUIUtil.setVisible(loadingText, true);
    }
    BaseUIUtil.setVisible(loadingSign(), false);
  }
}
