/*
 * Checks, in a Robolectric run, that the friend referral screen shows its copy share button and
 * that clicking it, with no account allowed to refer, ends on the error image with the share error
 * message. The test sets the config, string and client identity singletons before building the
 * activity. It then drains the main looper after start and again after the click, so posted work
 * has run before each assert.
 */
package cylerel.activity.rating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import strings.ResourceStrings;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** Refer a friend offers its share buttons; without an account allowed to refer, a share ends in the error state. */
@RunWith(RobolectricTestRunner.class)
public class TwsFriendReferralActivityTest {

    @Test
    public void shareWithoutReferralAccountShowsError() {
        // The three singletons are set before buildActivity, because setup() runs create, start
        // and resume at once and the screen reads them then.
        PersistentConfig.initialize(RuntimeEnvironment.getApplication());
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        ClientIdentity.setInstance(new AndroidClientIdentity(RuntimeEnvironment.getApplication()));
        TwsFriendReferralActivity activity = Robolectric.buildActivity(TwsFriendReferralActivity.class,
                TwsFriendReferralActivity.createStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View copy = activity.findViewById(R.id.referral_copy);
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        // Lets the share's posted work reach the error state before the error image and message
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorImageView).getVisibility());
        assertEquals(activity.getString(R.string.FRIEND_REFERRAL_SHARE_ERROR),
                ((android.widget.TextView) activity.findViewById(R.id.messageTextView)).getText().toString());
    }
}
