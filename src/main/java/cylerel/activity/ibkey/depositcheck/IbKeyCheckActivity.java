package cylerel.activity.ibkey.depositcheck;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The check deposit screen that hosts IbKeyCheckController's fragments (see MissingScreenActivity:
 * the host's own code is not part of this project).
 */
public class IbKeyCheckActivity extends MissingScreenActivity {
    public static final String EXTRA_FROM_LOGIN = "cylerel.ibkey.check.fromLogin";

    public static void startDepositCheckActivity(Context context, boolean fromLogin) {
        Intent intent = new Intent(context, IbKeyCheckActivity.class);
        intent.putExtra(EXTRA_FROM_LOGIN, fromLogin);
        context.startActivity(intent);
    }
}
