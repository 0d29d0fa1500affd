package screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import cylerel.app.R;

/**
 * Screen helpers shared by the activities.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Asks whether to leave the app; yes closes all of the app's screens. */
    public static Dialog createExitDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.EXIT_APP_CONFIRM)
                .setPositiveButton(R.string.OK, (d, which) -> activity.finishAffinity())
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }

    /** orientation: one of the ActivityInfo.SCREEN_ORIENTATION_ values. */
    public static void setScreenOrientation(Activity activity, int orientation) {
        if (activity != null && activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /** A short message at the bottom of the view's screen; nothing without a view. */
    public static void showSnackBar(View view, CharSequence text) {
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
        }
    }

    /** Appends the activity's own page configuration items (when it offers any) to the list. */
    public static void addConfigItems(cylerel.activity.base.BaseActivity activity,
                                      java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items) {
        cylerel.shared.activity.configmenu.PageConfigProvider provider = activity != null ? activity.pageConfigProvider() : null;
        if (provider != null && items != null) {
            java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> own = provider.configItemsList();
            if (own != null) {
                items.addAll(own);
            }
        }
    }

    /** As addConfigItems(activity, items), when withActivityItems. */
    public static void addConfigItems(cylerel.activity.base.BaseActivity activity,
                                      java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items, boolean withActivityItems) {
        if (withActivityItems) {
            addConfigItems(activity, items);
        }
    }

    /**
     * Appends the items every screen's menu offers besides its own (as the welcome screen's): report a
     * problem (uploads the diagnostics), unless the list has it already.
     */
    public static void addExtraConfigItems(cylerel.activity.base.BaseActivity activity,
                                           java.util.List<cylerel.shared.activity.configmenu.PageConfigContext> items) {
        if (activity == null || items == null) {
            return;
        }
        for (cylerel.shared.activity.configmenu.PageConfigContext item : items) {
            if ("UploadDiagnostics".equals(item.getKey())) {
                return;
            }
        }
        items.add(new cylerel.shared.activity.configmenu.PageConfigContext(
                strings.ResourceStrings.getString(cylerel.app.R.string.REPORT_PROBLEM),
                cylerel.shared.activity.configmenu.PageConfigContext.PageConfigType.ACTION,
                () -> cylerel.shared.log.Uploader.upload(activity, false, cylerel.shared.log.Uploader.LogType.USER),
                null, "UploadDiagnostics"));
    }

    /**
     * A dialog asking for one line of text: the layout's first EditText (one is added when the
     * layout has none) gets the hint; the positive button hands the text to the validator and the
     * dialog closes only when it accepts. imeLabel labels the keyboard's done key, which does the same.
     */
    public static cylerel.shared.util.InputValidator.DialogInputHolder createInputDialog(int layoutRes, Activity activity,
            int dialogId, String title, String hint, String positiveText, String imeLabel,
            cylerel.shared.util.InputValidator validator) {
        View view = activity.getLayoutInflater().inflate(layoutRes, null, false);
        android.widget.EditText input = findEditText(view);
        if (input == null) {
            input = new android.widget.EditText(activity);
            if (view instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view).addView(input);
            } else {
                view = input;
            }
        }
        input.setHint(hint);
        final android.widget.EditText field = input;
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(view)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss()).create();
        final Runnable submit = () -> {
            if (validator.validate(field.getText().toString())) {
                dialog.dismiss();
            }
        };
        // The button's own listener is replaced so a refused input keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit.run()));
        field.setImeActionLabel(imeLabel, android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((v, actionId, event) -> {
            submit.run();
            return true;
        });
        return new cylerel.shared.util.InputValidator.DialogInputHolder(dialog, field);
    }

    private static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static volatile boolean s_newAccountMenu = true;
    private static volatile boolean s_legacyNavRevert;

    /**
     * An intent for the screen a route names (the activity's class name), with one string extra
     * when key is given.
     */
    public static android.content.Intent createIntentWithStringExtra(android.content.Context context, String route, String key, String value) {
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(context, route);
        if (key != null) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    /** Whether the new account menu is used (switched in the navigation menu's header). */
    public static void setNewAccountMenu(boolean on) {
        s_newAccountMenu = on;
    }

    /** The user went back to the legacy navigation menu (from the deprecation banner or the switch). */
    public static void markLegacyNavRevert(boolean reverted) {
        s_legacyNavRevert = reverted;
    }
}
