package keyapi;

import IBKeyApi.KeyCallbackError;

/** Answer of a key API call that returns an HTML page: the page, or the error. */
public interface HtmlCallback {

    void fail(KeyCallbackError error);

    void successHTML(String html);
}
