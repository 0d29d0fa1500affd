package cylerel.shared.web;

import java.util.List;

/**
 * {@link InjectingWebChromeClient} that injects the statically defined native bridge scripts
 * (sending JSON to the app and native HTTP requests).
 */
public class NativeBridgeWebClient extends InjectingWebChromeClient {

    public NativeBridgeWebClient(WebHost host) {
        super(host);
    }

    /**
     * Adds nativeHttpRequest as well as sendToNativeApp, instead of only the send script.
     */
    @Override
    public List getInjections() {
        return JsInjector.getNativeBridgeScripts();
    }
}
