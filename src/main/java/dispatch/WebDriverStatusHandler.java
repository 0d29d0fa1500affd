/*
 * Command for a web-driven status reply: a message passes its JSON_DATA string to the callback,
 * and an error passes the error text. The callback must not be null.
 */
package dispatch;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;
import webdrv.WebDrivenCallback;

/** Hands the web-driven status (the reply's JSON_DATA text) to its callback. */
public class WebDriverStatusHandler implements Command {

    private final WebDrivenCallback callback;

    public WebDriverStatusHandler(WebDrivenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(AccountMessage message) {
        callback.onWebDrivenData(AccountFields.JSON_DATA.getString(message));
    }

    @Override
    public void onError(String error) {
        callback.onWebDrivenError(error);
    }
}
