package webdrv;

import cylerel.shared.web.WebAppOptions;
import cylerel.shared.web.WebAppUrlData;

/**
 * One entry of the {@link WebAppRegistry}: a web app type and its landing page.
 */
public class WebAppDescriptor extends WebAppRegistry {

    WebAppDescriptor(RestWebAppType type, WebAppUrlData urlData) {
        super(type, urlData);
    }

    public WebAppUrlData options() {
        return urlData();
    }

    public static WebAppDescriptor get(RestWebAppType type) {
        return (WebAppDescriptor) WebAppRegistry.get(type);
    }

    public static void put(RestWebAppType type, WebAppOptions options) {
        WebAppRegistry.put(type, options);
    }
}
