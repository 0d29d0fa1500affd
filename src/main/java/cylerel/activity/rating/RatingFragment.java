/*
 * Shows the app-rating screen. The rating text becomes a spannable whose link opens the feedback
 * flow, and the rating button logs a "RATE" event and opens the store URL through AccountSession
 * when one is available. Each time the view is created, the next rating prompt is also scheduled.
 */
package cylerel.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.intro.FeedbackHelper;
import app.login.AccountSession;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.component.LinkTextView;
import cylerel.shared.util.BaseUIUtil;

import utils.LogUtils;

/**
 * Draw UI for rating screen
 */
public class RatingFragment extends BaseFragment {
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // noop
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rating, container, false);
        LinkTextView ratingText = root.findViewById(R.id.ratingTextView);
        // Turns the layout's plain text into a spannable so that LinkTextView can find a clickable
        // link in it.
        ratingText.setText(BaseUIUtil.toSpannable(ratingText.getText().toString()), TextView.BufferType.SPANNABLE);
        ratingText.linkClickCallback(() -> {
            FeedbackHelper.sendFeedback(ratingText.getContext());
        }, true);
        View ratingButton = root.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackHelper.logFeedback("RATE");
                String marketUrl = BaseUIUtil.getMarketUrl(RatingFragment.this.getContext());
                // getMarketUrl may return null; in that case nothing is opened and only an error
                // is logged.
                if (marketUrl != null) {
                    AccountSession.getInstance().openUrl(marketUrl, true);
                } else {
                    LogUtils.logError("Unable to open app market! " + marketUrl);
                }
            }
        });
        // Runs on every view creation, including recreation after rotation.
        FeedbackHelper.scheduleRatingsIn180Days(null);
        return root;
    }
}
