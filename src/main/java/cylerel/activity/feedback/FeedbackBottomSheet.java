/*
 * Shows the feedback web app in a bottom sheet. showFeedback puts the screen name into the
 * arguments' url data and shows the sheet under TAG. The sheet's view is an empty frame, and
 * onViewCreated puts the web app fragment into it with the same arguments. That fragment closes
 * its parent sheet when the web app asks.
 */
package cylerel.activity.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import app.feedback.FeedbackWebAppSubscription;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.web.WebAppUrlData;

import webdrv.WebAppType;

/**
 * The feedback form: the feedback web app in a bottom sheet, told which screen it was opened
 * from (sourceProcess). The web app closes the sheet when the feedback is sent.
 */
public class FeedbackBottomSheet extends TwsBottomSheetDialogFragment {

    private static final String TAG = "FeedbackBottomSheet";

    public static void showFeedback(FragmentManager fragmentManager, String screenName) {
        // Nothing is shown while a sheet with this tag is already attached, so repeated calls do
        // not stack sheets. Nothing is shown either once the state is saved, because committing
        // the dialog's transaction would then throw.
        if (fragmentManager.findFragmentByTag(TAG) != null || fragmentManager.isStateSaved()) {
            return;
        }
        FeedbackBottomSheet sheet = new FeedbackBottomSheet();
        Bundle args = new Bundle();
        // This bundle goes unchanged to the child fragment in onViewCreated, so the url data with
        // the screen name reaches the web app fragment.
        args.putParcelable("cylerel.activity.webapp.url.data", new WebAppUrlData().sourceProcess(screenName));
        sheet.setArguments(args);
        sheet.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The id lets onViewCreated find the child inside this frame and put it there.
        frame.setId(R.id.web_app_child_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the child itself, so adding one
        // only to an empty container keeps a single web app fragment. commitNow attaches it at
        // once.
        if (getChildFragmentManager().findFragmentById(R.id.web_app_child_container) == null) {
            FeedbackWebAppFragment child = new FeedbackWebAppFragment();
            child.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.web_app_child_container, child).commitNow();
        }
    }

    /** The feedback web app inside the sheet. */
    public static class FeedbackWebAppFragment extends RestWebAppFragment<FeedbackWebAppSubscription>
            implements WebDrivenFragment.BottomSheetHost {

        @Override
        public FeedbackWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppUrlData initData) {
            // Without url data an empty one is used, so the subscription never gets null.
            return new FeedbackWebAppSubscription(key, initData != null ? initData : new WebAppUrlData());
        }

        @Override
        public WebAppType webappType() {
            return WebAppType.RestApi_SSO;
        }

        @Override
        public void dismissWebAppBottomSheet() {
            // Nothing happens when the parent is not this sheet or is gone. Dismissing with state
            // loss allowed does not throw after the state was saved.
            if (getParentFragment() instanceof FeedbackBottomSheet) {
                ((FeedbackBottomSheet) getParentFragment()).dismissAllowingStateLoss();
            }
        }
    }
}
