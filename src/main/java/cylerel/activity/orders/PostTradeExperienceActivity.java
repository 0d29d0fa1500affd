package cylerel.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import stubs.MissingScreenActivity;

/**
 * Stand-in for the post-trade screen while PostTradeExperienceFragment waits to join the build: it shows the
 * screen's name. The real screen is in build/waiting/stage-ticket.
 */
public class PostTradeExperienceActivity extends MissingScreenActivity {

    public static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, PostTradeExperienceActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
