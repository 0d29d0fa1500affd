package dispatch;

import messages.BaseRequest;

/** Asks the status of the server's web-driven services (35=WD); the reply's JSON_DATA is the status. */
public class WebDriverStatusRequest extends BaseRequest {

    public static final String TYPE = "WD";

    public WebDriverStatusRequest() {
        super(TYPE);
    }

    public static WebDriverStatusRequest create() {
        WebDriverStatusRequest r = new WebDriverStatusRequest();
        r.initialize();
        return r;
    }
}
