/*
 * A message dialog for invalid presets that is built only when its arguments carry a non-empty
 * error message. The title is read from resources once, into a static field shared by all
 * instances.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import dialogs.BaseMessageDialog;

import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

public class InvalidPresetsDialog extends BaseMessageDialog {
    public final static String title = ResourceStrings.getString(StringIds.INVALID_PRESETS_TITLE);

    public InvalidPresetsDialog(Activity activity, int dialogId) {
        super(activity, dialogId, false, false);
    }

    /**
     * @param args arguments holding the error message
     * @return {@link InvalidPresetsDialog} if message is present in args,
     * otherwise - {@code null}.
     */
    public static InvalidPresetsDialog create(Activity activity, Bundle args) {
        // The dialog is built before the message check, so when the message is missing or empty it
        // is discarded and null is returned.
        InvalidPresetsDialog dialog = new InvalidPresetsDialog(activity, 124);
        String message = null;
        if (args != null) {
            message = args.getString("ERROR_MESSAGE");
        }
        if (StringUtils.isEmpty(message)) {
            LogUtils.logError("Cannot create InvalidPresetsDialog, message is empty");
            return null;
        }
        dialog.setMessageText(message);
        dialog.setTitleText(title, null);
        // Touching outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
