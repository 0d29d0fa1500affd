/*
 * A fragment with no subscription and no state of its own. All its work happens in the click
 * listener it sets up when the view is inflated.
 */
package cylerel.activity.serviceagreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.PersistentConfig;

/**
 * Shows the service agreement. Accepting it records the acceptance (PersistentConfig) and closes
 * the screen with RESULT_OK; leaving it any other way leaves it unaccepted.
 */
public class ServiceAgreementFragment extends BaseFragment {
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Returns the shared empty subscription, because the screen needs no server data.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.service_agreement, container, false);
        root.findViewById(R.id.service_agreement_button).setOnClickListener(v -> {
            // The flag is written before the activity check, so it is stored even when the
            // fragment is detached and no result can be set.
            PersistentConfig.instance().setServiceAgreementAccepted(true);
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached; a click then only stores the
            // flag.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
        return root;
    }
}
