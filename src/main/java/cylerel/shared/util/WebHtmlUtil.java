/*
 * Prepares HTML and WebViews for display. It builds style sheets from theme colors, splices markup
 * into a page's head, marks pages right-to-left, and loads markup as base64. Inflation goes
 * through inflateWebViewOrFallback, which checks GuardedWebView.state() and uses a fallback layout
 * when the WebView is unavailable or fails to inflate. The fallback's controls either set the
 * state to AVAILABLE and broadcast a continue action, or pass a package URL to
 * BaseClient.checkLogin. replaceWebView swaps a WebView for a fresh one in the same parent.
 */
package cylerel.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.Control;

import util.StringUtils;

import cylerel.shared.app.BaseClient;
import cylerel.shared.ui.component.GuardedWebView;
import cylerel.shared.ui.component.NestedScrollingWebView;
import cylerel.shared.web.WebAppUrlData;

import resources.ColorIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import utils.LogUtils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebHtmlUtil {
    /**
     * Each entry becomes "key{value}" in argument order, all in one style element. For example,
     * ("body", "color:#fff;") gives "<style>body{color:#fff;}</style>", and no entries give
     * "<style></style>".
     */
    public static String buildStyleSheet(Map.Entry<String, String>... map) {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");
        for (Map.Entry<String, String> entry : map) {
            sb.append(entry.getKey()).append('{')
                    .append(entry.getValue()).append('}');
        }
        sb.append("</style>");
        return sb.toString();
    }

    public static String buildThemeStyle(Context context) {
        // The window background, text and link colors come from the context's theme and are
        // converted with toHtmlColor.
        int bg = BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground);
        int fg = BaseUIUtil.getThemeColor(context, ColorIds.textColor);
        String bgStr = BaseUIUtil.toHtmlColor(bg);
        String fgStr = BaseUIUtil.toHtmlColor(fg);
        int link = BaseUIUtil.getThemeColor(context, ColorIds.linkColor);
        String linkStr = BaseUIUtil.toHtmlColor(link);
        return buildStyleSheet(new AbstractMap.SimpleImmutableEntry<String, String>("body", "color:" + fgStr + ";background-color:" + bgStr + ";"), new AbstractMap.SimpleImmutableEntry<String, String>("a:link", "color:" + linkStr + ";"));
    }

    public static String createReconnectMessage() {
        try {
            JSONObject obj = new JSONObject();
            // The result looks like {"action":"connection_restored","data":{"SESSIONID":token}}.
            // The data object is left out when the token is empty, and a JSONException yields an
            // empty string.
            obj.putOpt("action", "connection_restored");
            String sessId = Control.getInstance().getSessionToken();
            if (StringUtils.isNotEmpty(sessId)) {
                JSONObject data = new JSONObject();
                data.put("SESSIONID", sessId);
                obj.put("data", data);
            }
            return obj.toString();
        } catch (JSONException e) {
            LogUtils.logErrorWithCause("WebHtmlUtil.createReconnectMessage", e);
        }
        return "";
    }

    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, @LayoutRes int layoutId) {
        // Defaults: no container and no attachment.
        return inflateWebViewInGroup(inflater, layoutId, null, false);
    }

    public static Pair<Boolean, View> inflateWebViewInGroup(LayoutInflater inflater, @LayoutRes int layoutId, @Nullable ViewGroup container, boolean attachToRoot) {
        // Defaults: dismissing is allowed and the continue button is shown.
        return inflateWebViewOrFallback(inflater, layoutId, container, attachToRoot, true, true);
    }

    /**
     * Returns (true, inflated view) when the WebView layout inflates, otherwise (false, fallback
     * view). The real layout is tried only in the AVAILABLE state, and any Throwable during
     * inflation falls back.
     */
    public static Pair<Boolean, View> inflateWebViewOrFallback(LayoutInflater inflater, @LayoutRes int layoutId, @Nullable ViewGroup container, boolean attachToRoot, boolean allowDismiss, boolean showContinueButton) {
        View res = null;
        boolean isAvailable = false;
        GuardedWebView.State state = GuardedWebView.state();
        if (state == GuardedWebView.State.AVAILABLE) {
            try {
                res = inflater.inflate(layoutId, container, attachToRoot);
                isAvailable = true;
            } catch (Throwable t) {
                // The full cause is logged only when logging is enabled.
                if (LogUtils.isLogEnabled()) {
                    LogUtils.logErrorWithCause("Unable to initialize webview", t);
                }
                else {
                    LogUtils.logError("Unable to initialize webview");
                }
            }
        }
        if (!isAvailable) {
            res = inflater.inflate(LayoutIds.webviewUnavailable, container, attachToRoot);
            // The version text, update hint and optional continue button are filled in only for
            // OLD_VERSION. The hint's click binding below applies to every fallback.
            if (state == GuardedWebView.State.OLD_VERSION) {
                BaseUIUtil.applyToView(res, ViewIds.webviewVersion, (Consumer<TextView>) e -> setWebViewVersionText(e) );
                BaseUIUtil.applyToView(res, ViewIds.webviewUpdateHint, (Consumer<TextView>) e -> setUpdateHintText(e) );
                if (showContinueButton) {
                    BaseUIUtil.applyToView(res, ViewIds.continueButton, (Consumer<View>) e -> bindContinueButton(inflater, e) );
                }
            }
            BaseUIUtil.applyToView(res, ViewIds.webviewUpdateHint, (Consumer<View>) e -> bindFallbackClick(allowDismiss, e) );
        }
        return Pair.create(isAvailable, res);
    }

    public static String injectHeadContent(String content, String new_head) {
        // Tags are matched exactly, with case and without attributes, so "<head lang=x>" or
        // "<HTML>" counts as absent.
        StringBuilder sb = new StringBuilder(content.length() + new_head.length());
        int headAt = content.indexOf("<head>");
        int htmlStart = 0;

        // With no head, one is added and missing html and body tags are supplied. For example,
        // "hi" becomes "<html><head>X</head><body>hi</body></html>", and "<html>hi</html>" becomes
        // "<html><head>X</head><body>hi</body></html>".
        if (headAt < 0 ) {
            int htmlAt = content.indexOf("<html>");
            if (htmlAt < 0) {
                sb.append("<html>");
            }
            else {
                htmlStart = htmlAt + "<html>".length();
                sb.append(content, 0, htmlStart);
            }

            sb.append("<head>")
              .append(new_head)
              .append("</head>");

            if (content.indexOf("<body>") < 0) {
                sb.append("<body>");
                int bodyEnd = content.indexOf("</html>");
                if (bodyEnd > 0) {
                    sb.append(content, htmlStart, bodyEnd);
                    sb.append("</body>");
                    sb.append(content, bodyEnd, content.length());
                }
                else {
                    sb.append(content, htmlStart, content.length());
                    sb.append("</body>");
                }
            }
            else {
                sb.append(content, htmlStart, content.length());
            }

            if (htmlAt < 0) {
                sb.append("</html>");
            }
        }
        else {
            // With a head present, the new content goes right after "<head>", ahead of what was
            // already there.
            headAt += "<head>".length();
            sb.append(content, 0, headAt);
            sb.append(new_head);
            sb.append(content, headAt, content.length());
        }
        return sb.toString();
    }

    public static String wrapHtmlWithTheme(Context context, String htmlContent) {
        return injectHeadContent(htmlContent, buildThemeStyle(context));
    }

    /**
     * Only in RTL, and only the first exact "<html>" tag gains dir="rtl"; content without it is
     * returned unchanged.
     */
    public static String applyRtlDirection(String htmlContent) {
        if (BaseUIUtil.isRtl()) {
            int at = htmlContent.indexOf("<html>");

            if (at >= 0) {
                htmlContent = htmlContent.substring(0, at) + "<html dir=\"rtl\">" + htmlContent.substring(at + "<html>".length());
            }
        }
        return htmlContent;
    }

    public static void setWebViewVersionText(TextView versionLabel) {
        // The required version "83.0.0" is filled into the resource text.
        versionLabel.setText(ResourceStrings.formatString(StringIds.webviewVersionRequired, "83.0.0"));
    }

    public static void setUpdateHintText(TextView hintTextView) {
        hintTextView.setText(StringIds.webviewUpdateHint);
    }

    public static void onContinueWithWebView(@NonNull LayoutInflater inflater, View view) {
        // Setting AVAILABLE makes later inflateWebViewOrFallback calls try the real layout; the
        // local broadcast lets listeners react.
        GuardedWebView.state(GuardedWebView.State.AVAILABLE);
        LocalBroadcastManager.getInstance(inflater.getContext()).sendBroadcast(new Intent("cylerel.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
    }

    public static void bindContinueButton(@NonNull LayoutInflater inflater, View view) {
        view.setOnClickListener(view1 -> {
            onContinueWithWebView(inflater, view1);
        });
        BaseUIUtil.setVisible(view, true );
    }

    public static void dismissWebViewPackageUpdate(View view) {
        // The URL for the system WebView package is passed to checkLogin with false.
        String display_name = BaseUIUtil.getPackageUrl("com.google.android.webview");
        BaseClient.getInstance().checkLogin(display_name, false);
    }

    public static void bindFallbackClick(boolean allowDismissing, View view) {
        // When dismissing is allowed, a click runs dismissWebViewPackageUpdate; otherwise the view
        // is hidden.
        if (allowDismissing) {
            view.setOnClickListener(view1 -> {
                dismissWebViewPackageUpdate(view1);
            });

        }
        else {
            BaseUIUtil.setVisible(view, allowDismissing);
        }
    }

    public static void loadBase64Html(WebView webView, String html) {
        // Base64 keeps characters such as '#' and '%' in the markup from being read as URL syntax
        // by loadData. getBytes() uses the platform's default charset.
        webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * Returns null when WebViews are unavailable or no WebView with a parent is found. Otherwise
     * the new view keeps the old view's kind, id, layout params and visibility, and the old one is
     * destroyed after removal, with any failure logged.
     */
    public static WebView replaceWebView(View view) {
        WebView result = null;
        if (GuardedWebView.isAvailable()) {
            WebView old = view != null ? view.findViewById(ViewIds.webview) : null;
            ViewGroup parent = old != null ? (ViewGroup) old.getParent() : null;
            if (parent == null) return result;
            parent.removeView(old);
            if (old instanceof NestedScrollingWebView) {
                result = new NestedScrollingWebView(view.getContext());
            }
            else {
                result = new GuardedWebView(view.getContext());
            }
            result.setId(ViewIds.webview);
            parent.addView(result, old.getLayoutParams());
            result.setVisibility(old.getVisibility());
            try {
                old.destroy();
            } catch (Throwable t) {
                LogUtils.logErrorWithCause("Failed to destroy", t);
            }
        }
        return result;
    }

    public static void allowFileAccess(WebView view) {
        // A null view is ignored.
        if (view == null) return;
        WebSettings s = view.getSettings();
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
    }

    @Nullable
    public static WebAppUrlData getWebAppUrlData(Bundle data) {
        if (data != null) {
            // API 33 and later use the typed getParcelable; older versions use the untyped call
            // with a cast. A null bundle gives null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                 data.getParcelable("cylerel.activity.webapp.url.data", WebAppUrlData.class) :
                    (WebAppUrlData) data.getParcelable("cylerel.activity.webapp.url.data");
        }
        return null;
    }
}
