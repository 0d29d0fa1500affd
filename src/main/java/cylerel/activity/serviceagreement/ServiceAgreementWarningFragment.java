/*
 * A fragment with one button that only closes its activity. Unlike the agreement screen, it writes
 * nothing to the persistent config and sets no result of its own.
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

/** Warns that the service agreement is not accepted yet; its button closes the screen. */
public class ServiceAgreementWarningFragment extends BaseFragment {
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Returns the shared empty subscription, because the warning shows only its static layout.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.service_agreement_warning, container, false);
        root.findViewById(R.id.service_agreement_button).setOnClickListener(v -> {
            Activity activity = getActivity();
            // A click after the fragment is detached does nothing.
            if (activity != null) {
                activity.finish();
            }
        });
        return root;
    }
}
