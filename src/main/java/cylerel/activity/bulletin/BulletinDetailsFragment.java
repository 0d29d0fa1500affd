/*
 * Shows bulletins one at a time in a WebView. The prev and next buttons page through a
 * BulletinsMessageHandler taken from the session services. On resume the fragment registers as
 * that handler's observer and renders its selection, and on pause it unregisters. A shown bulletin
 * is marked read after a 500 ms delay, but only while the fragment counts as on screen. The id of
 * the selected bulletin is kept in a field, in the saved state and in the arguments, all under one
 * key, so a recreated view can return to it. When there is no next bulletin, the next button calls
 * the Dismissible listener, if one is set.
 */
package cylerel.activity.bulletin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.broker.AppServices;

import messages.Bulletin;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.bulletin.BulletinsMessageHandler;
import cylerel.shared.ui.Dismissible;
import cylerel.shared.util.WebHtmlUtil;

import strings.ResourceStrings;

import utils.LinkUtils;

import observer.BulletinObserver;

import navigation.AccountNavigator;

public class BulletinDetailsFragment extends BaseFragment implements BulletinObserver {
    /**
     * Sentinel meaning no specific bulletin was requested, so resume asks the handler for its
     * default selection.
     */
    private static final int NO_BULLETIN = -1;
    /**
     * What code the delayed mark-as-read messages use; onPauseGuarded removes every pending one by
     * this code.
     */
    private static final int READ_MSG = 1;

    private Button m_nextButton;
    private Button m_prevButton;
    private WebView m_webView;
    private TextView m_bulletinCountIndex;
    private View m_noBulletinText;
    private View m_warningImage;
    private BulletinsMessageHandler m_bulletinsHandler;
    /**
     * Id that onResumeGuarded selects; saveLastSelectedBulletin refreshes it after each render.
     */
    private int m_bulletinToShow = NO_BULLETIN;
    /**
     * Gates markAsReadIfNeeded; resume and onScreen(true) set it, pause clears it.
     */
    private boolean m_onScreen;
    private Dismissible m_listener;
    private String m_bulletinStyle;
    /**
     * Runs on the main looper, so markAsRead happens on the UI thread; message.obj is the Bulletin
     * queued by markAsReadIfNeeded.
     */
    private final Handler m_readHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            Bulletin bulletin = (Bulletin)message.obj;
            m_bulletinsHandler.markAsRead(bulletin);
        }
    };
    public void dismissListener(final Dismissible listener) {
        m_listener = listener;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // If the web view layout could not be inflated (pair.first is false), the view is returned
        // unwired. The bulletins handler is fetched first so pause and resume still work, and
        // updateFromBulletinHandler returns early because m_webView stays null.
        Pair<Boolean, View> pair = WebHtmlUtil.inflateWebViewInGroup(
            inflater,
            R.layout.bulletin_details,
            container,
            false);
        View w = pair.second;
        m_bulletinsHandler = AppServices.getSessionFacade().getAsyncHost().getNotificationCenter().getBulletins();
        if (!pair.first) {
            return w;
        }
        m_bulletinStyle = WebHtmlUtil.buildThemeStyle(getContext());
        m_prevButton = w.findViewById(R.id.prev_button);
        m_nextButton = w.findViewById(R.id.next_button);
        m_webView = w.findViewById(R.id.bulletin_web_view);
        // On the last bulletin the button becomes a Done action: it dismisses the host if a
        // listener is set, otherwise it does nothing.
        m_nextButton.setOnClickListener(v -> {
            if (m_bulletinsHandler.hasNext()) {
                m_bulletinsHandler.navigate(BulletinsMessageHandler.Action.NEXT);
            } else {
                if (m_listener != null) {
                    m_listener.dismiss();
                }
            }
        });
        m_prevButton.setOnClickListener(v -> {
            m_bulletinsHandler.navigate(BulletinsMessageHandler.Action.PREVIOUS);
        });
        m_bulletinCountIndex = w.findViewById(R.id.bulletin_count_index);
        m_noBulletinText = w.findViewById(R.id.no_bulletin_text);
        m_warningImage = w.findViewById(R.id.warning_image);
        configureWebView();
        // A restored id takes priority. The key is then reset to NO_BULLETIN in that same bundle.
        if (savedInstanceState != null) {
            m_bulletinToShow = savedInstanceState.getInt(
                "cylerel.act.order.orderId",
                NO_BULLETIN);
            savedInstanceState.putInt(
                "cylerel.act.order.orderId",
                NO_BULLETIN);
        }
        // With nothing restored, the arguments are read, and only if the handler has bulletins;
        // saveLastSelectedBulletin keeps the last shown id there.
        if (m_bulletinToShow == NO_BULLETIN && m_bulletinsHandler.hasBulletins()) {
            final Bundle args = getArguments();
            m_bulletinToShow = args != null
                ? args.getInt("cylerel.act.order.orderId", NO_BULLETIN)
                : NO_BULLETIN;
        }
        return w;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Drops pending read messages, so a bulletin that leaves the screen within 500 ms of being
        // shown is not marked read.
        m_readHandler.removeMessages(READ_MSG);
        m_bulletinsHandler.setObserver(null);
        m_onScreen = false;
    }

    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_onScreen = true;
        m_bulletinsHandler.setObserver(this);
        // The returned bulletin may be null; updateFromBulletinHandler still refreshes the counter
        // and buttons in that case.
        if (m_bulletinToShow == NO_BULLETIN) {
            updateFromBulletinHandler(m_bulletinsHandler.selectDefault(true));
        } else {
            updateFromBulletinHandler(m_bulletinsHandler.selectById(m_bulletinToShow));
        }
    }

    public void onSaveInstanceGuarded(final Bundle savedInstanceState) {
        final Bulletin bulletin = m_bulletinsHandler.currentBulletin();
        // With no current bulletin the key is not written, so the restore step falls back to
        // NO_BULLETIN.
        if (bulletin != null) {
            savedInstanceState.putInt(
                "cylerel.act.order.orderId",
                bulletin.id());
        }
    }

    public void onScreen(final boolean visible) {
        m_onScreen = visible;
        // m_bulletinsHandler is only set in onCreateViewGuarded, so it may still be null when the
        // dialog calls this.
        if (m_onScreen && m_bulletinsHandler != null) {
            markAsReadIfNeeded(m_bulletinsHandler.currentBulletin());
        }
    }

    @Override
    public BaseSubscription createSubscription(
        BaseSubscription.SubscriptionKey key,
        Object... additionalKeys) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    public void updateFromBulletinHandler(final Bulletin b) {
        if (m_webView == null) {
            return;
        }
        // For a null bulletin no HTML is loaded; only the counter, visibility and buttons are
        // updated.
        markAsReadIfNeeded(b);
        if (b != null) {
            // The default theme style is injected only when getCustomStyle finds no styling of the
            // bulletin's own; RTL direction is applied afterwards.
            final String content = WebHtmlUtil.injectHeadContent(
                b.html(),
                getCustomStyle(b.html()));
            m_webView.loadDataWithBaseURL(
                null,
                WebHtmlUtil.applyRtlDirection(content),
                "text/html",
                "UTF-8",
                null);
        }
        final int count = m_bulletinsHandler.count();
        if (count > 0) {
            final String message = ResourceStrings.getString(R.string.BULLETIN_TITLE);
            // The index is shown one-based: currentIndex 0 of count 3 fills the format with 1 and
            // 3.
            final String title = String.format(
                message,
                m_bulletinsHandler.currentIndex() + 1,
                count);
            m_bulletinCountIndex.setText(title);
            m_noBulletinText.setVisibility(View.GONE);
            m_warningImage.setVisibility(View.VISIBLE);
            m_webView.setVisibility(View.VISIBLE);
        } else {
            m_noBulletinText.setVisibility(View.VISIBLE);
            m_warningImage.setVisibility(View.GONE);
            m_webView.setVisibility(View.GONE);
        }
        // VISIBLE when there is a next bulletin or a listener to act as Done. Otherwise it is
        // INVISIBLE while bulletins exist, keeping its space, and GONE when there are none. For
        // example, the last of 3 with no listener gives INVISIBLE.
        m_nextButton.setVisibility(m_bulletinsHandler.hasNext() ||
            m_listener != null ?
            View.VISIBLE : count > 0 ?
            View.INVISIBLE : View.GONE);
        m_nextButton.setText(ResourceStrings.getString(m_bulletinsHandler.hasNext() ?
            R.string.NEXT : R.string.DONE));
        // Same visibility rule as the next button, but driven only by hasPrevious.
        m_prevButton.setVisibility(m_bulletinsHandler.hasPrevious() ?
            View.VISIBLE : count > 0 ?
            View.INVISIBLE : View.GONE);
        saveLastSelectedBulletin();
    }

    private void configureWebView() {
        final WebSettings settings = m_webView.getSettings();
        // Cached resources are used whenever present, even if expired, and the network is used
        // only otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        m_webView.setWebViewClient(new UrlOverrideWebViewClient());
    }

    /**
     * Each call posts its own delayed message, and nothing cancels earlier ones except pause.
     */
    private void markAsReadIfNeeded(final Bulletin b) {
        if (b != null && m_onScreen) {
            final Message msg = m_readHandler.obtainMessage(READ_MSG, b);
            m_readHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * If bulletins exist but none is current, the previous id is kept; an empty handler resets it
     * to NO_BULLETIN.
     */
    private void saveLastSelectedBulletin() {
        if (m_bulletinsHandler.hasBulletins()) {
            final Bulletin b = m_bulletinsHandler.currentBulletin();
            if (b != null) {
                m_bulletinToShow = b.id();
            }
        } else {
            m_bulletinToShow = NO_BULLETIN;
        }
        final Bundle args = getArguments();
        if (args != null) {
            args.putInt("cylerel.act.order.orderId", m_bulletinToShow);
        }
    }

    public class UrlOverrideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(
            final WebView view,
            final WebResourceRequest request) {
            final String url = request.getUrl().toString();
            if (LinkUtils.isSsoLink(url)) {
                // SSO links are handed to AccountNavigator, whose result decides whether the
                // WebView skips loading them; other links keep the default handling.
                return AccountNavigator.openUrl(
                    m_webView.getContext(),
                    url);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    // The default style is applied only when the bulletin has no styling of its own
    public String getCustomStyle(final String content) {
        // These are case-sensitive substring checks: "<p style=\"x\">" contains " style=" and so
        // gets "", while a tag written as "<STYLE>" does not match the first test.
        return content.indexOf("<style") < 0 &&
            content.indexOf("<TABLE style") < 0  &&
            content.indexOf(" color=") < 0  &&
            content.indexOf(" style=") < 0 ?
            m_bulletinStyle : "";
    }
}
