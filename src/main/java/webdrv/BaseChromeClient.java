package webdrv;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import utils.TaggedLogger;

/**
 * Base chrome client of the app's web views: the web app's console messages go to the app log.
 */
public class BaseChromeClient extends WebChromeClient {
    private static final TaggedLogger s_log = new TaggedLogger("WebApp.console");

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        String text = message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")";
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            s_log.err(text);
        } else if (s_log.extLogEnabled()) {
            s_log.log(text);
        }
        return true;
    }
}
