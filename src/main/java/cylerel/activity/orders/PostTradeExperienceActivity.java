package cylerel.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen shown after an order was transmitted: PostTradeExperienceFragment with the order's
 * extras (order id, side, contract) as its arguments.
 */
public class PostTradeExperienceActivity extends BasePostTradeExperienceActivity<PostTradeExperienceFragment> {

    public static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, PostTradeExperienceActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    @Override
    public PostTradeExperienceFragment createFragment() {
        PostTradeExperienceFragment fragment = new PostTradeExperienceFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
