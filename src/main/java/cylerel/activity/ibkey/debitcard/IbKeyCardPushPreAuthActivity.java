package cylerel.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * Approves a debit card transaction announced by a push message (see MissingScreenActivity: the
 * screen's own code is not part of this project). The push message's ids come in the extras.
 */
public class IbKeyCardPushPreAuthActivity extends MissingScreenActivity {
    public static final String EXTRA_CID = "cylerel.ibkey.card.cid";
    public static final String EXTRA_ID = "cylerel.ibkey.card.id";
    public static final String EXTRA_CATEGORY_ID = "cylerel.ibkey.card.categoryId";
    public static final String EXTRA_SUB_ID = "cylerel.ibkey.card.subId";

    public static Intent createStartIntent(Context context, String cid, String id, String categoryId, String subId) {
        Intent intent = new Intent(context, IbKeyCardPushPreAuthActivity.class);
        intent.putExtra(EXTRA_CID, cid);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_SUB_ID, subId);
        return intent;
    }
}
