package cylerel.impact.friendreferral;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The impact refer-a-friend screen (see MissingScreenActivity: the screen's own code is not part
 * of this project).
 */
public class ImpactFriendReferralActivity extends MissingScreenActivity {
    public static Intent createStartIntent(Context context) {
        return new Intent(context, ImpactFriendReferralActivity.class);
    }
}
