/*
 * Decides when and how an activity offers feedback. Buttons returned by the activity open a
 * feedback bottom sheet, and a feedback panel can be created on start, restored from saved state,
 * or shown once at a login-count threshold. Every entry point first checks the activity's own
 * feedback switch, and the panel paths also check the global feedback flag. The one-shot prompt
 * attaches a layout listener to the content view; the listener shows the panel on the next layout
 * pass and then detaches itself.
 */
package app.feedback2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import control.ControlFlags;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.feedback.FeedbackBottomSheet;
import cylerel.shared.app.CounterMgr;
import cylerel.shared.log.Uploader;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.persistent.AppSettings;

import java.util.List;

public class FeedbackHelper {
    private final BaseActivity activity;
    /**
     * Null until initFeedbackPanel or showFeedbackPanel creates a panel; restore is only forwarded
     * when this is set.
     */
    private FeedbackPanel feedbackPanel;
    /**
     * Registered by scheduleFeedbackPrompt and run after layout, when the feedback views exist. It
     * unregisters itself at the end whatever the checks decide, so it fires at most once per
     * registration.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (FeedbackHelper.this.isFeedbackEnabled() && !FeedbackHelper.this.getFeedbackViews2().isEmpty()) {
                AppSettings userSettings = UserPersistentStorage.getInstance();

                userSettings.setAutoConnect(true);
                if (ControlFlags.isFeedbackAllowed()) {
                    triggerFeedbackPanel(FeedbackHelper.this);
                }
            }

            FeedbackHelper.this.activity.contentView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };

    public FeedbackHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public final boolean isFeedbackEnabled() {
        return activity.showFeedbackButton();
    }

    public List<View> getFeedbackViews2() {
        return activity.getFeedbackViews();
    }

    public final void onFeedbackButtonClick(View v) {
        AppSettings userSettings = UserPersistentStorage.getInstance();

        // When the settings instance is null the click does nothing, and the sheet does not open
        // either.
        if (null != userSettings) {
            userSettings.setAutoConnect(true);

            showFeedbackSheet(getScreenName());
        }
    }

    public void initFeedbackPanel(Bundle savedState) {
        if (!isFeedbackEnabled()) {
            return;
        }

        View contentView = activity.contentView();

        // A panel is built only when the global flag allows it and the saved state says it must be
        // shown; otherwise feedbackPanel keeps its previous value.
        if (ControlFlags.isFeedbackAllowed() && FeedbackPanel.isShowRequired(savedState)) {
            feedbackPanel = new FeedbackPanel(activity, contentView);
            feedbackPanel.init(savedState, contentView);
        }
    }

    public void forwardFeedbackState(Bundle savedState) {
        if (!isFeedbackEnabled()) {
            return;
        }

        if (ControlFlags.isFeedbackAllowed() && feedbackPanel != null) {
            feedbackPanel.restore(savedState);
        }
    }

    public final String getScreenName() {
        // Defaults to the activity's class name. A single-fragment activity with a fragment uses
        // the fragment's class name instead.
        String screenName = activity.getClass().getSimpleName();

        if (activity instanceof  BaseSingleFragmentActivity) {
            ActivityFeatures fragment = ((BaseSingleFragmentActivity)activity).fragment();

            if ( fragment != null) {
                screenName = fragment.getClass().getSimpleName();
            }
        }

        return screenName;
    }

    public void bindFeedbackButtons() {
        if (!isFeedbackEnabled()) {
            return;
        }

        // Every view returned by the activity gets the same handler, so each one opens the sheet
        // under the current screen name.
        for (View feedbackView : getFeedbackViews2()) {
            feedbackView.setOnClickListener(this::onFeedbackButtonClick);
        }
    }

    public void scheduleFeedbackPrompt() {

        AppSettings userSettings = UserPersistentStorage.getInstance();

        // The prompt is scheduled only when the login counter equals exactly 5. Counts of 4 or 6,
        // for example, skip registration, so later logins never prompt again.
        if (userSettings != null &&
                CounterMgr.getCount(CounterMgr.CounterType.LOGIN) == 5 &&
                !userSettings.isOpenAtLogin()) {

            activity.contentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

    }

    public final void showFeedbackPanel() {
        // Any earlier panel is replaced by a fresh one.
        feedbackPanel = new FeedbackPanel(activity, activity.contentView());
        feedbackPanel.show();
    }

    /** Reports a feedback event of the screen (e.g. "RevertLegacyNav") to the remote log. */
    public void track(String event) {
        app.intro.FeedbackHelper.logFeedback(event);
    }

    public void showFeedbackSheet(String screenName) {
        // The window's decor view is uploaded before the sheet opens over it.
        Uploader.uploadDecorView(activity.getWindow().getDecorView());
        FeedbackBottomSheet.showFeedback(activity.getSupportFragmentManager(), screenName);

    }

    private static void triggerFeedbackPanel(FeedbackHelper feedbackHelper) {
        feedbackHelper.showFeedbackPanel();
    }

    /**
     * Feeds the counter that scheduleFeedbackPrompt compares with 5.
     */
    public static void countLoginEvent() {
        CounterMgr.increment(CounterMgr.CounterType.LOGIN);
    }
}
