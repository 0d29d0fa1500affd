package webdriven;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cylerel.activity.webdrv.IntegerCallback;
import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.activity.webdrv.WebViews;
import cylerel.activity.webdrv.restapiwebapp.RestApiWebAppProcessor;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

import webdrv.WebAppLoadData;
import webdrv.WebAppType;

/**
 * A web app shown inside a view of a screen (a contract-details section) instead of a fragment of
 * its own: the layout (views webview, loadingProgressBar, loading_sign, loading_text) is inflated
 * into the parent view, and this is the WebAppHost of the web view's RestApiWebAppProcessor. Once
 * the page is ready its content height goes to the attached IntegerCallback.
 */
public class WebDrivenView implements WebAppHost {
    private final Activity m_activity;
    private final WebAppType m_type;
    private final View m_contentView;
    private WebView m_webView;
    private final ProgressBar m_progressBar;
    private final View m_loadingSign;
    private final TextView m_loadingText;
    private RestApiWebAppProcessor m_processor;
    private IntegerCallback m_callback;
    private boolean m_pageLoaded;

    public WebDrivenView(View parent, Activity activity, WebAppType type, int layoutId) {
        m_activity = activity;
        m_type = type;
        ViewGroup container = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        m_contentView = LayoutInflater.from(activity).inflate(layoutId, container, false);
        if (container != null) {
            container.addView(m_contentView);
        }
        m_webView = m_contentView.findViewById(R.id.webview);
        m_progressBar = m_contentView.findViewById(R.id.loadingProgressBar);
        m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
        m_loadingText = m_contentView.findViewById(R.id.loading_text);
        if (m_webView != null) {
            m_webView.setHorizontalScrollBarEnabled(isWebViewHScrollVisible());
            m_webView.setVerticalScrollBarEnabled(isWebViewVScrollVisible());
            webAppProcessor().configureWebView(m_webView);
        }
    }

    /** The callback told the page's content height once the page is ready. */
    public void attach(IntegerCallback callback) {
        m_callback = callback;
    }

    /** Takes the web view out of the parent and releases it. */
    public void destroy() {
        if (m_contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_contentView.getParent()).removeView(m_contentView);
        }
        if (m_webView != null) {
            m_webView.destroy();
        }
        m_webView = null;
        m_callback = null;
        m_pageLoaded = false;
    }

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
        fresh.setHorizontalScrollBarEnabled(isWebViewHScrollVisible());
        fresh.setVerticalScrollBarEnabled(isWebViewVScrollVisible());
        webAppProcessor().configureWebView(fresh);
        return fresh;
    }

    @Override
    public RestApiWebAppProcessor webAppProcessor() {
        if (m_processor == null) {
            m_processor = RestApiWebAppProcessor.create(this, null, null);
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
        if (m_callback != null && m_webView != null) {
            m_callback.onResult(m_webView.getContentHeight());
        }
    }

    /** None: a section's web view is loaded by its section's subscription, not by a screen subscription. */
    @Override
    public WebDrivenSubscription subscription() {
        return null;
    }

    @Override
    public Activity activity() {
        return m_activity;
    }

    @Override
    public WebAppType webappType() {
        return m_type;
    }

    @Override
    public Resources getResources() {
        return m_activity.getResources();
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
}
