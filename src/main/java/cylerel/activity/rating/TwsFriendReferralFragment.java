package cylerel.activity.rating;

import android.view.View;
import android.widget.TextView;

import cylerel.app.R;

/**
 * The friend referral screen's content: a share button (with its icon) for each way of sharing
 * the referral link, and the program's disclaimer.
 */
public class TwsFriendReferralFragment extends FriendReferralFragment {

    @Override
    public void setupDisclaimerTextView(TextView textView) {
        textView.setText(R.string.FRIEND_REFERRAL_DISCLAIMER);
    }

    /** The icons show with their captions only when the captions are in the user's language. */
    @Override
    public void initShareButtons(View base, int shareActions, boolean supported) {
        initShareAction(base, R.id.referral_sms, R.id.referral_sms_image, SMS, shareActions, supported);
        initShareAction(base, R.id.referral_email, R.id.referral_email_image, EMAIL, shareActions, supported);
        initShareAction(base, R.id.referral_copy, R.id.referral_copy_image, CLIPBOARD, shareActions, supported);
        initShareAction(base, R.id.referral_share, R.id.referral_share_image, SHARE, shareActions, supported);
    }
}
