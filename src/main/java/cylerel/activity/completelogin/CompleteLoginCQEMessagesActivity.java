package cylerel.activity.completelogin;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * Shows the messages the server sends to complete a login (see MissingScreenActivity: the screen's
 * own code is not part of this project). The page to open comes in the "page" extra.
 */
public class CompleteLoginCQEMessagesActivity extends MissingScreenActivity {
    public static final String EXTRA_PAGE = "cylerel.activity.completelogin.page";

    public static void startActivity(Context context, String page) {
        Intent intent = new Intent(context, CompleteLoginCQEMessagesActivity.class);
        intent.putExtra(EXTRA_PAGE, page);
        context.startActivity(intent);
    }
}
