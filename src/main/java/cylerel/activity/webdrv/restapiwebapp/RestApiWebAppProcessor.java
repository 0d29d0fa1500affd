package cylerel.activity.webdrv.restapiwebapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.webdrv.WebAppHost;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.web.NativeBridgeWebClient;
import cylerel.shared.web.WebAppData;
import cylerel.shared.web.WebHost;
import util.LogSink;
import utils.TaggedLogger;
import webdrv.WebAppLoadData;
import webdrv.WebAppType;

/**
 * Joins a WebAppHost's WebView to its WebDrivenSubscription: sets the view up (JavaScript, the
 * NativeBridgeWebClient that gives the page sendToNativeApp, and the "$app" interface whose
 * sendJSON(text) hands the page's messages to the subscription),
 * loads the urls, sends the handshake (the web app's id, version and the screen's additional
 * parameters) once the page is loaded, and passes messages to the page (window.onNativeMessage).
 */
public class RestApiWebAppProcessor implements WebHost {

    public static final String BRIDGE_NAME = "$app";

    private final WebAppHost m_host;
    private final Map<String, Object> m_additionalParams = new HashMap<>();
    private final WebAppData m_webAppData = new WebAppData();
    /** A page of the web app finished loading since the last load(). */
    private boolean m_pageShown;
    private LogSink m_logger;
    private boolean m_handshakeSent;

    public RestApiWebAppProcessor(WebAppHost host) {
        m_host = host;
    }

    /** A processor for the host; additionalParams (may be null) go to the web app in the handshake. */
    public static RestApiWebAppProcessor create(WebAppHost host, WebAppData data, Map<String, Object> additionalParams) {
        RestApiWebAppProcessor processor = new RestApiWebAppProcessor(host);
        if (data != null) {
            processor.m_webAppData.setUrl(data.getUrl());
        }
        if (additionalParams != null) {
            processor.m_additionalParams.putAll(additionalParams);
        }
        return processor;
    }

    public String getProcessorName() {
        return "RestApiWebAppProcessor";
    }

    public LogSink logger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(getProcessorName());
        }
        return m_logger;
    }

    @Override
    public Activity getActivity() {
        return m_host.activity();
    }

    @Override
    public Integer getWindowId() {
        return null;
    }

    public WebAppData getWebAppData() {
        return m_webAppData;
    }

    public WebChromeClient createWebChromeClient2() {
        return new NativeBridgeWebClient(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void configureWebView(final WebView webView) {
        WebSettings settings = webView.getSettings();
        WebDrivenSubscription subscription = m_host.subscription();
        settings.setJavaScriptEnabled(subscription == null || subscription.isScriptEnabled());
        settings.setCacheMode(subscription == null || subscription.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(m_host.isWebViewZoomAllowed());
        settings.setBuiltInZoomControls(m_host.isWebViewZoomAllowed());
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(m_host.isWebViewMediaPlaybackRequiresUserGesture());
        settings.setSupportMultipleWindows(m_host.allowToOpenNewWindow());
        webView.setOverScrollMode(m_host.webViewOverscrollMode());
        webView.setVerticalScrollBarEnabled(m_host.isWebViewVScrollVisible());
        webView.setHorizontalScrollBarEnabled(m_host.isWebViewHScrollVisible());
        webView.setBackgroundColor(m_host.webViewBackgroundColor());
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.setWebChromeClient(createWebChromeClient2());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebDrivenSubscription s = m_host.subscription();
                return s != null && s.shouldHandleUrl(m_host, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                m_handshakeSent = false;
                WebDrivenSubscription s = m_host.subscription();
                // Only a page the user moves to from a shown page counts (not the redirects of a load).
                if (s != null && m_pageShown && url != null && !url.equals(m_webAppData.getUrl())) {
                    s.onUrlChanged(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                m_pageShown = true;
                m_webAppData.setUrl(url);
                sendHandshake();
                // Only RestApi_READYMSG web apps say themselves when they are ready ("ready" message).
                if (m_host.webappType() != WebAppType.RestApi_READYMSG) {
                    WebDrivenSubscription s = m_host.subscription();
                    if (s != null) {
                        s.onPageLoaded(url, null);
                    } else {
                        m_host.onWebappReady(url, null);
                    }
                }
            }
        });
    }

    /** The page's side of the bridge. */
    private class Bridge {
        @JavascriptInterface
        public String sendJSON(String text) {
            WebDrivenSubscription s = m_host.subscription();
            if (s == null) {
                logger().warning(".sendJSON without subscription: " + text);
                return null;
            }
            return s.onWebAppMessage(text);
        }
    }

    /** Loads the url into the host's web view (a reload when asked, else only a new url). */
    public void load(WebAppLoadData data) {
        WebView webView = m_host.webView();
        if (webView == null || data == null || data.getUrl() == null) {
            m_host.onAttemptToLoadEmptyURL();
            return;
        }
        if (!data.isReload() && data.getUrl().equals(webView.getUrl())) {
            return;
        }
        m_webAppData.setUrl(data.getUrl());
        m_pageShown = false;
        webView.loadUrl(data.getUrl());
    }

    /** Sends the handshake once a page is loaded. */
    public void sendHandshake() {
        if (m_handshakeSent) {
            return;
        }
        WebDrivenSubscription s = m_host.subscription();
        if (s == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("id", s.webAppId());
            data.put("version", s.protocolVersion());
            for (Map.Entry<String, Object> e : m_additionalParams.entrySet()) {
                data.put(e.getKey(), e.getValue());
            }
            JSONObject msg = s.createMessage("handshake");
            msg.put("data", data);
            m_handshakeSent = true;
            sendToWebApp(msg.toString());
        } catch (JSONException e) {
            logger().err(".sendHandshake: " + e.getMessage());
        }
    }

    /** Hands a message to the page (window.onNativeMessage(text)). */
    public void sendToWebApp(final String msg) {
        final WebView webView = m_host.webView();
        if (webView == null) {
            return;
        }
        final String script = "window.onNativeMessage && window.onNativeMessage(" + JSONObject.quote(msg) + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /** Asks the page to lay itself out again for the view's current size. */
    public void updateViewport() {
        WebView webView = m_host.webView();
        if (webView != null) {
            sendToWebApp("{\"action\":\"viewport\",\"data\":{\"width\":" + webView.getWidth() + ",\"height\":"
                    + webView.getHeight() + "}}");
        }
    }
}
