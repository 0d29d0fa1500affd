package backaction;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import utils.LogUtils;

/**
 * The confirmation a web app asks for before the user leaves it with back: the web app hands its
 * back action as JSON ({"title", "message", "action"}); the dialog shows the title and message and,
 * when confirmed, runs the given action (which sends the parsed "action" back to the web app).
 */
public class BackActionDialogs {

    public static Dialog createBackActionDialog(Activity activity, Runnable onConfirm, String backActionJson) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        prepareBackActionDialog(dialog, onConfirm, backActionJson);
        return dialog;
    }

    /** Rebinds a shown-before dialog to the current back action; false when the JSON is unreadable. */
    public static boolean prepareBackActionDialog(AlertDialog dialog, Runnable onConfirm, String backActionJson) {
        JSONObject json = parse(backActionJson);
        if (json == null) {
            return false;
        }
        dialog.setTitle(json.optString("title", null));
        dialog.setMessage(json.optString("message", ""));
        dialog.setButton(Dialog.BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), (d, which) -> onConfirm.run());
        return true;
    }

    /** The action to send back to the web app, or null when the JSON carries none. */
    public static JSONObject parseBackAction(String backActionJson) {
        JSONObject json = parse(backActionJson);
        return json != null ? json.optJSONObject("action") : null;
    }

    private static JSONObject parse(String backActionJson) {
        if (backActionJson == null) {
            return null;
        }
        try {
            return new JSONObject(backActionJson);
        } catch (JSONException e) {
            LogUtils.logError("BackActionDialogs: not JSON: " + backActionJson);
            return null;
        }
    }
}
