/*
 * Drives a ColumnsChooserSubscription using the layout id, layout type and sec type found in the
 * fragment arguments. createSubscription builds the subscription and fills it through
 * initializeSubscription. When the hosting activity delivers a new intent, onNewIntent runs the
 * same initialisation on the new extras and restarts the subscription, so an existing chooser
 * switches to the new layout.
 */
package cylerel.activity.columnchooser;

import android.content.Intent;
import android.os.Bundle;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigProvider;

import columns.ColumnsChooserSubscription;

import webdrv.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment<ColumnsChooserSubscription> implements PageConfigProvider {
    @Override
    public ColumnsChooserSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... parameters) {
        ColumnsChooserSubscription subscription = new ColumnsChooserSubscription(subscriptionKey);
        initializeSubscription(subscription, getArguments());
        return subscription;
    }

    /**
     * Null extras give null for all three values, and those nulls are still handed to the
     * subscription.
     */
    private void initializeSubscription(ColumnsChooserSubscription subscription, Bundle extras) {
        String layoutId = extras != null ? extras.getString("cylerel.layout_id") : null;
        String layoutTypeStr = extras != null ? extras.getString("cylerel.layout_type") : null;
        String secType = extras != null ? extras.getString("cylerel.activity.secType") : null;
        logger().log(String.format(".initializeSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutTypeStr), true);
        subscription.setLayout(layoutId, layoutTypeStr);
        subscription.setSecType(secType);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserFragment";
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String tag, BaseSubscription.SubscriptionKey key, int historyPosition) {
        // historyPosition is not used; the key is built only from the tag and the parent key.
        return new BaseSubscription.SubscriptionKey(tag, key);
    }

    @Override
    public boolean configItemsPresent() {
        // Config menu items are reported as present only when feedback is allowed.
        return allowFeedback();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ColumnsChooserSubscription subscription = getSubscription();
        // Only an existing, active subscription is reinitialised and restarted. Otherwise the new
        // extras are not applied here.
        if(subscription != null && subscription.isActive()) {
            initializeSubscription(subscription, intent.getExtras());
            subscription.restart();
        }
    }
}
