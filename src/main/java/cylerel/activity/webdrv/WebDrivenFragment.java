package cylerel.activity.webdrv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cylerel.activity.base.ActivityStateMode;
import cylerel.activity.base.BackPressHandler;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.app.R;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.util.BaseUIUtil;
import utils.BackPressResult;
import webdrv.WebAppLoadData;

/**
 * A fragment showing a web app in a WebView, driven by its WebDrivenSubscription. It inflates
 * getWebDrivenLayout() (views webview, loadingProgressBar, loading_sign, loading_text), sets the
 * web view up through its RestApiWebAppProcessor and loads what the subscription hands it
 * (loadWebViewData). Back presses go to the web app once it is loaded
 * (backPressActionForLoadedWebApp).
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription> extends BaseFragment<T>
        implements WebAppHost, PageConfigProvider, BackPressHandler {

    /** A screen that shows its web app in a bottom sheet it can dismiss. */
    public interface BottomSheetHost {
        void dismissWebAppBottomSheet();
    }

    /** A web app screen that is itself shown as a bottom sheet. */
    public interface WebAppBottomSheetHost {
        void dismissWebAppBottomSheet();
    }

    private WebView m_webView;
    private View m_contentView;
    private ProgressBar m_progressBar;
    private View m_loadingSign;
    private TextView m_loadingText;
    private RestApiWebAppProcessor m_processor;
    private boolean m_pageLoaded;

    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout;
    }

    public RestApiWebAppProcessor createWebDrivenWebAppProcessor() {
        return RestApiWebAppProcessor.create(this, null, null);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(getWebDrivenLayout(), container, false);
        m_webView = m_contentView.findViewById(R.id.webview);
        m_progressBar = m_contentView.findViewById(R.id.loadingProgressBar);
        m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
        m_loadingText = m_contentView.findViewById(R.id.loading_text);
        if (m_webView != null) {
            webAppProcessor().configureWebView(m_webView);
        }
        return m_contentView;
    }

    @Override
    public void onDestroyViewGuarded() {
        if (m_webView != null) {
            m_webView.destroy();
        }
        m_webView = null;
        m_pageLoaded = false;
    }

    // ---- WebAppHost

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_progressBar;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public boolean pageLoaded() {
        return m_pageLoaded;
    }

    @Override
    public void loadWebViewData(WebAppLoadData loadData) {
        m_pageLoaded = false;
        webAppProcessor().load(loadData);
    }

    /** A new web view in place of the old one (after the old one's renderer went away). */
    @Override
    public WebView renewWebView() {
        if (m_webView == null) {
            return null;
        }
        WebView fresh = WebViews.replace(m_webView);
        m_webView = fresh;
        m_pageLoaded = false;
        webAppProcessor().configureWebView(fresh);
        return fresh;
    }

    @Override
    public RestApiWebAppProcessor webAppProcessor() {
        if (m_processor == null) {
            m_processor = createWebDrivenWebAppProcessor();
        }
        return m_processor;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        webAppProcessor().sendHandshake();
    }

    @Override
    public void onWebappReady(String appName, Integer version) {
        m_pageLoaded = true;
        BaseUIUtil.setVisible(m_webView, true);
    }

    @Override
    public T subscription() {
        return getSubscription();
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return false;
    }

    @Override
    public void sendToWebApp(String msg) {
        webAppProcessor().sendToWebApp(msg);
    }

    @Override
    public void sendHttpResponseToWebApp(String msg) {
        webAppProcessor().sendToWebApp(msg);
    }

    // ---- screen behaviour the subclasses choose

    public boolean privacyModeSupport() {
        return false;
    }

    public boolean isPrivacyModeToggleEnabled() {
        return privacyModeSupport();
    }

    public boolean supportsAccountChange() {
        return false;
    }

    public boolean closeOnNavMenuClick() {
        return false;
    }

    /** The nav menu button was clicked: null when consumed here, false for the default menu, true to go back. */
    public Boolean onNavMenuClick(View v) {
        return closeOnNavMenuClick() ? Boolean.TRUE : Boolean.FALSE;
    }

    public void setHeaderVisible(boolean visible) {
        View title = getTitleView();
        if (title != null) {
            BaseUIUtil.setVisible(title, visible);
        }
    }

    /** The picture-in-picture window was closed by the user (hook for video screens). */
    public void onPipModeCloseWithDismiss() {
    }

    public void onNewIntent(Intent intent) {
    }

    // ---- back

    /** Whether the screen is a navigation root (the activity's NavigationRootCheck says so). */
    public boolean isNavigationRoot() {
        android.app.Activity activity = getActivity();
        return activity instanceof cylerel.activity.base.NavigationRootCheck && ((cylerel.activity.base.NavigationRootCheck) activity).isNavigationRoot();
    }

    /** The web app asked to finish while at the navigation root. */
    public void onFinishWebApp() {
        android.app.Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /** What a back press does once the web app is loaded: SHOWN lets the web app handle it. */
    public ActivityStateMode backPressActionForLoadedWebApp() {
        return ActivityStateMode.SHOWN;
    }

    /** true when the back press went to the web app. */
    public boolean onBackPressed() {
        T s = getSubscription();
        if (s == null || !s.isBackEnabled() || !m_pageLoaded || !backPressActionForLoadedWebApp().isVisible()) {
            return false;
        }
        s.navigateBack();
        return true;
    }

    @Override
    public BackPressResult backPressAction() {
        return onBackPressed() ? BackPressResult.of(ActivityStateMode.SHOWN) : BackPressResult.defaultResult();
    }
}
