/*
 * Forwards a scanner reply to one ScannerListener, either as a parsed ScanResponse or as a
 * one-element error array.
 */
package scanner;

import org.json.JSONException;
import org.json.JSONObject;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/** Turns a scanner reply (JSON_DATA) into a ScanResponse for its listener. */
public class ScannerCommand implements Command {

    private final ScannerListener listener;

    public ScannerCommand(ScannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(AccountMessage message) {
        String json = AccountFields.JSON_DATA.getString(message);
        try {
            // A missing JSON_DATA is read as an empty object, which still yields a response with
            // null fields and no results.
            listener.onResult(new ScanResponse(json == null ? new JSONObject() : new JSONObject(json)));
        } catch (JSONException e) {
            listener.onError(new String[] {"bad scanner reply: " + e.getMessage()});
        }
    }

    @Override
    public void onError(String error) {
        listener.onError(new String[] {error});
    }
}
