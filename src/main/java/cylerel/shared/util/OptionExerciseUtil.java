/*
 * Opens the option exercise screen for a contract, and shows or hides an exercise view based on a
 * feature flag and a config string.
 */
package cylerel.shared.util;

import android.app.Activity;
import android.view.View;

import app.broker.AppServices;

import control.ContractInfo;
import control.Control;

import util.StringUtils;

import utils.LogUtils;

public abstract class OptionExerciseUtil {
    public static void openOptionExercise(ContractInfo record) {
        // A null record or a missing top activity is logged and nothing opens.
        if (record == null) {
            LogUtils.logError("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        Activity activity = AppServices.getTopActivity();
        if (activity == null) {
            LogUtils.logError("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }

        AppServices.getRouter().openOptionExercise(activity, record.conidExch());
    }

    public static boolean updateExerciseVisibility(View view, String config) {
        boolean needExercise = false;
        if (view != null) {
            Control control = Control.getInstance();
            // The view is shown only when the flag is on and the config is non-empty and not
            // exactly "false". A null view is left alone and the method returns false.
            needExercise = control.pinRequired().optionExerciseEnabled() && StringUtils.isNotEmpty(config) && !StringUtils.stringsEqual(Boolean.FALSE.toString(), config);
            BaseUIUtil.setVisible(view, needExercise);
        }
        return needExercise;
    }
}
