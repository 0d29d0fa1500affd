/*
 * Base fragment for the referral screen: it inflates a fixed layout and fills two ViewStubs, an
 * image, a title, content text and optional bold styling from the arguments made by createBundle.
 * Subclasses supply the disclaimer text and the share buttons, usually through initShareAction,
 * which shows or hides a button pair from the share-action bitmask and forwards taps to the
 * ShareListener. ProgressIndicator holds a NONE, LOADING or ERROR state, saves it across
 * recreation as the enum ordinal, and applies it to its views once they are bound.
 * updateReferralLinkInUi does nothing here, so showing the link is left to subclasses.
 */
package cylerel.activity.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.login.LanguageManager;

import utils.LogUtils;

/**
 * This fragment that shows rich UI for Referral logic. It creates base UI
 * for Referral screen and allows customize some parts via abstract methods
 * {@link #setupDisclaimerTextView} and {@link #initShareButtons}.
 */
abstract public class FriendReferralFragment extends BaseFragment {
    final private static String CONTENT_IMAGE = "FriendReferralFragment.CONTENT_IMAGE";
    final private static String TITLE_TEXT = "FriendReferralFragment.TITLE_TEXT";
    final private static String CONTENT_TEXT = "FriendReferralFragment.CONTENT_TEXT";
    final private static String SHARE_ACTIONS = "FriendReferralFragment.SHARE_ACTIONS";
    final private static String DESCRIPTION_LAYOUT = "FriendReferralFragment.DESCRIPTION_LAYOUT";
    final private static String BOLD_TITLES = "FriendReferralFragment.BOLD_TITLES";
    final private static String ACTIONS_LAYOUT = "FriendReferralFragment.ACTIONS_LAYOUT";
    final private static String PROGRESS_STATE = "FriendReferralFragment.progressState";
    /**
     * Each action is a single bit, so a set of them is OR-ed into one bitmask; INITIAL is no
     * button but marks the activity's first link load.
     */
    public final static int SMS = 0x01;
    public final static int EMAIL = 0x02;
    public final static int CLIPBOARD = 0x04;
    public final static int SHARE = 0x08;
    public final static int INITIAL = 0x10;
    /**
     * Set through setOnFriendReferralFragmentListenerListener; while it is null, button taps are
     * ignored.
     */
    private ShareListener m_listener;
    private final ProgressIndicator m_progressIndicator = new ProgressIndicator();

    /**
     * Read by onCreateViewGuarded; both layout IDs are inflated into ViewStubs, so each must be a
     * valid layout resource.
     */
    static public Bundle createBundle(int shareActions, int descriptionLayout, int actionsLayout, @DrawableRes int contentImageId, @StringRes int titleId, CharSequence contentText, boolean boldTitles) {
        Bundle result = new Bundle();
        result.putInt(SHARE_ACTIONS, shareActions);
        result.putInt(DESCRIPTION_LAYOUT, descriptionLayout);
        result.putInt(ACTIONS_LAYOUT, actionsLayout);
        result.putInt(CONTENT_IMAGE, contentImageId);
        result.putInt(TITLE_TEXT, titleId);
        result.putCharSequence(CONTENT_TEXT, contentText);
        result.putBoolean(BOLD_TITLES, boldTitles);
        return result;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object...params) {
        return BaseSubscription.EMPTY;
    }

    /**
     * This method should setup disclaimer text by itself.
     */
    public abstract void setupDisclaimerTextView(TextView textView);

    /**
     * This method know about concrete structure of buttons layout. Therefore, it can initialize
     * all buttons in concrete implementation.
     */
    public abstract void initShareButtons(View base, int shareActions, boolean supported);

    /**
     * Both IDs must exist under base, because the views are used without a null check. For
     * example, with shareActions 0x0E, SMS (0x01) ANDs to 0 and both views are hidden, while EMAIL
     * (0x02) ANDs to 2 and the button is shown. showText decides whether the second view is shown
     * and clickable too.
     */
    public final void initShareAction(View base, int buttonId, int imageButtonId, int shareAction, int shareActions, boolean showText) {
        final View shareButton = base.findViewById(buttonId);
        final View shareImageButton = base.findViewById(imageButtonId);
        if ((shareActions & shareAction) > 0) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(v -> onButtonClicked(shareAction));
            if (showText) {
                shareImageButton.setVisibility(View.VISIBLE);
                shareImageButton.setOnClickListener(v -> onButtonClicked(shareAction));
            } else {
                shareImageButton.setVisibility(View.GONE);
            }
        } else {
            shareButton.setVisibility(View.GONE);
            shareImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the tap to the listener, which decides whether an action is already pending.
     */
    public void onButtonClicked(int shareAction) {
        if (m_listener != null) {
            m_listener.onShareClicked(shareAction);
        }
    }

    public interface ShareListener {
        void onShareClicked(int shareAction);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Rebuilds the state from the ordinal written by onSaveInstanceGuarded, so the order
            // of the State constants must stay fixed. The views are not bound yet, so setState
            // only stores the state.
            ProgressIndicator.State savedState = ProgressIndicator.State.values()[savedInstanceState.getInt(PROGRESS_STATE)];
            m_progressIndicator.setState(savedState);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.friend_referral_fragment, container, false);

        ViewStub descriptionStub = root.findViewById(R.id.descriptionViewStub);
        // The stub layouts come from the arguments and must be set before inflate().
        descriptionStub.setLayoutResource(getArguments().getInt(DESCRIPTION_LAYOUT));
        descriptionStub.inflate();

        ViewStub actionsStub = root.findViewById(R.id.actionsViewStub);
        actionsStub.setLayoutResource(getArguments().getInt(ACTIONS_LAYOUT));
        actionsStub.inflate();

        ImageView contentImage = root.findViewById(R.id.contentImageView);
        if (contentImage != null) {
            // Falls back to the launcher icon when the argument is absent.
            contentImage.setImageResource(getArguments().getInt(CONTENT_IMAGE, R.mipmap.ic_launcher));
        }

        TextView titleTextView = root.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getInt(TITLE_TEXT));
        final TextView contentTextView = root.findViewById(R.id.contentTextView);
        contentTextView.setText(getArguments().getCharSequence(CONTENT_TEXT));

        // The supported flag tells the subclass whether the current language is English or
        // unsupported.
        initShareButtons(root, getArguments().getInt(SHARE_ACTIONS), LanguageManager.isEnglishOrUnsupported());
        final View progressIndicatorView = root.findViewById(R.id.progressIndicator);
        // bindViews calls refreshView, so a state restored in onCreateGuarded shows up here.
        m_progressIndicator.bindViews(progressIndicatorView);
        setupDisclaimerTextView(root.findViewById(R.id.disclaimerTextView));

        if (getArguments().getBoolean(BOLD_TITLES)) {
            titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            // Replaces the top padding with the nav_l dimension; the bottom takes the text view's
            // total bottom padding.
            titleTextView.setPadding(titleTextView.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.nav_l), titleTextView.getPaddingRight(), titleTextView.getTotalPaddingBottom());
            TextView shareTextView = root.findViewById(R.id.shareTextView);
            shareTextView.setTypeface(shareTextView.getTypeface(), Typeface.BOLD);
        }

        return root;
    }

    /**
     * Does nothing by default; subclasses override it to show the link the activity builds.
     */
    public void updateReferralLinkInUi(final String referralLink) { }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Saves the ordinal, which onCreateGuarded reads back.
        outState.putInt(PROGRESS_STATE, m_progressIndicator.getState().ordinal());
    }

    public void setOnFriendReferralFragmentListenerListener(ShareListener listener) {
        m_listener = listener;
    }

    public void setProgressStatus(final ProgressIndicator.State state) {
        m_progressIndicator.setState(state);
    }

    /**
     * Holds the progress state apart from its views, so the state can be set before the views
     * exist and applied once they are bound.
     */
    public static class ProgressIndicator {
        public enum State {NONE, LOADING, ERROR}
        public View container;
        public View loadingView;
        public View errorView;
        public TextView messageView;
        public State state = State.NONE;
        public State getState() {
            return state;
        }
        /**
         * The container must hold the loading, error and message views; binding applies the
         * current state at once.
         */
        public void bindViews(final View container) {
            this.container = container;
            this.loadingView = this.container.findViewById(R.id.loadingProgressBar);
            this.errorView = this.container.findViewById(R.id.errorImageView);
            this.messageView = this.container.findViewById(R.id.messageTextView);
            refreshView();
        }
        public void setState(final State state) {
            // Setting the same state again does nothing; before binding, the state is only stored.
            if (this.state != state) {
                this.state = state;
                if (this.container != null) {
                    refreshView();
                }
            }
        }
        /**
         * NONE hides the whole container. LOADING and ERROR show it with either the spinner or the
         * error image and a matching message. The default branch resets the state to NONE.
         */
        public final void refreshView() {
            switch (state) {
                case LOADING -> {
                    container.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_PROGRESS);
                }
                case ERROR -> {
                    container.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_ERROR);
                }
                case NONE -> {
                    container.setVisibility(View.GONE);
                }
                default -> {
                    LogUtils.logError("Unknown State was set to ProgressIndicator in \"Refer a Friend\" screen");
                    container.setVisibility(View.GONE);
                    state = State.NONE;
                }
            }
        }
    }
}
