package cylerel.activity.rating2;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.review.ReviewRatingWebApp;
import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.web.WebAppUrlData;
import webdrv.WebAppType;

/**
 * The rating wizard web app (ReviewRatingWebApp), shown in a bottom sheet: the sheet is the
 * dialog fragment that holds this fragment. The web app can make the sheet cancelable (after an
 * error) and dismiss it (when the Play review flow ends).
 */
public class RatingWebAppFragment extends RestWebAppFragment<ReviewRatingWebApp> implements WebDrivenFragment.WebAppBottomSheetHost {

    @Override
    public ReviewRatingWebApp newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppUrlData initData) {
        return new ReviewRatingWebApp(subscriptionKey);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    /** The bottom sheet holding this fragment, null when it is not in one. */
    private DialogFragment bottomSheet() {
        for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** Lets the user close the sheet (back or a tap outside). */
    public void setBottomSheetCancelable() {
        DialogFragment sheet = bottomSheet();
        if (sheet != null) {
            sheet.setCancelable(true);
        }
    }

    @Override
    public void dismissWebAppBottomSheet() {
        DialogFragment sheet = bottomSheet();
        if (sheet != null) {
            sheet.dismissAllowingStateLoss();
        }
    }
}
