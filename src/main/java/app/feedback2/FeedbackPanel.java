package app.feedback2;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.feedback.FeedbackBottomSheet;
import cylerel.app.R;

/**
 * The one-time invitation to give feedback: a bar at the bottom of the screen whose action opens
 * the feedback form for the screen. A screen restored from a state that has SHOWN set shows it
 * again.
 */
public class FeedbackPanel {

    public static final String SHOWN = "FeedbackPanel.shown";

    private final BaseActivity activity;
    private final View contentView;
    private Snackbar snackbar;

    public FeedbackPanel(BaseActivity activity, View contentView) {
        this.activity = activity;
        this.contentView = contentView;
    }

    /** The panel was showing when the state was saved. */
    public static boolean isShowRequired(Bundle savedState) {
        return savedState != null && savedState.getBoolean(SHOWN, false);
    }

    public void init(Bundle savedState, View contentView) {
        if (isShowRequired(savedState)) {
            show();
        }
    }

    public void restore(Bundle savedState) {
        if (isShowRequired(savedState) && !isShowing()) {
            show();
        }
    }

    public boolean isShowing() {
        return snackbar != null && snackbar.isShown();
    }

    public void show() {
        if (contentView == null) {
            return;
        }
        snackbar = Snackbar.make(contentView, R.string.FEEDBACK_PROMPT, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.HELP_AND_FEEDBACK, v -> FeedbackBottomSheet.showFeedback(
                        activity.getSupportFragmentManager(), activity.getClass().getSimpleName()));
        snackbar.show();
    }
}
