package cylerel.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * Debit card transaction approval (see MissingScreenActivity: the screen's own code is not part of
 * this project).
 */
public class IbKeyCardPreAuthActivity extends MissingScreenActivity {
    public static void startCardPreAuthActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyCardPreAuthActivity.class));
    }
}
