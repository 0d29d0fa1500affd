/*
 * Chrome client that injects a list of JavaScript snippets into a WebView once page loading passes
 * a threshold. An atomic flag makes the injection happen at most once until
 * resetInjectionStateBase clears it. The actual sequential evaluation is delegated to JsInjector,
 * which calls onInjectionsFinished at the end. Subclasses change what is injected by overriding
 * getInjections.
 */
package cylerel.shared.web;

import android.webkit.WebView;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import util.LogSink;

import utils.TaggedLogger;

import webdrv.BaseChromeClient;

public class InjectingWebChromeClient extends BaseChromeClient {
    /**
     * Set when an injection run starts, not when it finishes, so progress updates that arrive
     * during a run do not start a second one.
     */
    public final AtomicBoolean injected = new AtomicBoolean(false);
    public final LogSink logger = new TaggedLogger(getClass().getSimpleName());

    /**
     * Cleared by detach; with a null host, onProgressChanged never injects.
     */
    public WebHost host;

    public InjectingWebChromeClient(WebHost host) {
        this.host = host;
    }

    // Injects scripts once the page is mostly loaded and the host has no window id
    @Override
    public void onProgressChanged(WebView view, int progress) {
        // 70 is the progress percentage (0 to 100) at which injection starts; with a host that
        // returns a window id nothing is injected.
        if (progress >= 70 && host != null && host.getWindowId() == null) {
            injectScripts(view);
        }
    }

    /**
     * Scripts to inject; subclasses may override.
     */
    public List getInjections() {
        return JsInjector.getSendScripts();
    }

    public void injectScripts(WebView webView) {
        // getAndSet makes the check and the claim a single step, so only the first caller after a
        // reset injects.
        if (!injected.getAndSet(true)) {
            JsInjector.injectScripts(
                    webView,
                    getInjections(),
                    Optional.of((Runnable) this::onInjectionsFinished),
                    Optional.of(logger)
            );
        }
    }

    public void onInjectionsFinished() {
        if (logger.logAll()) {
            logger.log(".injectionsFinished");
        }
    }

    /**
     * Marks scripts as not yet injected.
     */
    public void resetInjectionStateBase() {
        injected.set(false);
        if (logger.logAll()) {
            logger.log(".resetInjectionState");
        }
    }

    /**
     * Releases the host reference.
     */
    public void detach() {
        this.host = null;
    }
}
