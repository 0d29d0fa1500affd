package cylerel.activity.rating;

import android.content.Context;
import android.content.Intent;

import cylerel.app.R;
import strings.ResourceStrings;

/**
 * Refer a friend: shares the user's referral link by text message, email, the clipboard or any
 * app; the referral code is asked for when a share button is pressed.
 */
public class TwsFriendReferralActivity extends FriendReferralActivity<TwsFriendReferralFragment> {

    public static Intent createStartIntent(Context context) {
        return putIntentExtras(new Intent(context, TwsFriendReferralActivity.class), true,
                R.string.FRIEND_REFERRAL_SUBJECT, R.string.FRIEND_REFERRAL_MESSAGE, R.string.FRIEND_REFERRAL_EMAIL, false);
    }

    @Override
    public TwsFriendReferralFragment createFriendReferralFragment(int shareActions) {
        TwsFriendReferralFragment fragment = new TwsFriendReferralFragment();
        fragment.setArguments(FriendReferralFragment.createBundle(shareActions, R.layout.p11_friend_referral_description,
                R.layout.p11_friend_referral_actions, R.mipmap.ic_launcher, R.string.FRIEND_REFERRAL_TITLE,
                ResourceStrings.getStringWithToken(R.string.FRIEND_REFERRAL_CONTENT, "${mobileTws}"), true));
        return fragment;
    }
}
