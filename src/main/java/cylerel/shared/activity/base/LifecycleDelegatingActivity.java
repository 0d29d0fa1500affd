/*
 * Abstract base that owns one SubscriptionHandler, created during construction, and relays
 * lifecycle calls to it. Activity bind and unbind map to onActivityCreated and
 * onActivityDestroyed, and fragment bind and unbind map to onFrameAttached and onFrameDetached.
 * Every relay does nothing when the delegate is null.
 */
package cylerel.shared.activity.base;

import android.app.Activity;

import cylerel.activity.base.ActivityFeatures;

public abstract  class LifecycleDelegatingActivity extends StatefulSubscriptionActivity {
    /**
     * Forwards bind/unbind and resume/pause callbacks to a SubscriptionHandler,
     * when one is present.
     */

    public final SubscriptionHandler delegate;
    public LifecycleDelegatingActivity(Activity activity) {
        super(activity);
        // createDelegate is an overridable method called from this constructor, so a subclass's
        // own field initializers have not run yet when it executes.
        delegate = createDelegate();
    }

    public LifecycleDelegatingActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
        delegate = createDelegateFromParams(key);
    }

    public LifecycleDelegatingActivity(BaseSubscription.SubscriptionConfig p) {
        super(p);
        delegate = createDelegateFromParams(p);
    }

    public abstract SubscriptionHandler createDelegate();

    /**
     * The default ignores the key and falls back to createDelegate; subclasses override it to
     * build a handler from the key or config.
     */
    public SubscriptionHandler createDelegateFromParams(BaseSubscription.SubscriptionKey p) {
        return createDelegate();
    }

    @Override
    public void onActivityUnbound(Activity activity) {
        if ( delegate != null ) {
            delegate.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onFragmentUnbound(ActivityFeatures activity) {
        if ( delegate != null ) {
            delegate.onFrameDetached(activity);
        }
    }

    @Override
    public void onActivityBound(Activity activity) {
        if ( delegate != null ) {
            delegate.onActivityCreated(activity);
        }
    }

    @Override
    public void onResumed() {
        if ( delegate != null ) {
            delegate.onResumed();
        }
    }


    @Override
    public void onFragmentBound(ActivityFeatures activity) {
        if ( delegate != null ) {
            delegate.onFrameAttached(activity);
        }
    }


    @Override
    public void onPaused() {
        if ( delegate != null ) {
            delegate.onPaused();
        }
    }

    public SubscriptionHandler getDelegate() {
        return delegate;
    }
}
