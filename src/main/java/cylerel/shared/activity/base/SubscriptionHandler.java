package cylerel.shared.activity.base;

import android.app.Activity;

import cylerel.activity.base.ActivityFeatures;

import util.LogSink;
import util.StringUtils;

import utils.LogUtils;
import utils.TaggedLogger;

/**
 * Key and params survive pause, but subscribed is true only while the handler is active. onResumed
 * re-subscribes from the stored key.
 */
public abstract class SubscriptionHandler {
    public final LogSink stateHandle;
    /** Key representing what we are subscribed to */
    public Object key;
    public Object params;
    public boolean subscribed;
    /** Whether this helper is engaged (observing the data changes)*/
    public boolean active;
    public SubscriptionHandler() {
        // The hashCode suffix tells apart loggers of handlers that share a name.
        stateHandle = new TaggedLogger(createHandlerName()+"@"+hashCode());
    }

    /**
     * Terminate current subscription by key, if does not match do nothing
     * @param key specified key
     */
    public void unsubscribeKey(Object key) {
        unsubscribe(key,false);
    }

    /**
     * Terminate current subscription
     * @param key specified key
     * @param force if true disregard any current state
     */
    public void unsubscribe(Object key, boolean force) {
        // Force clears key and params even when not subscribed, so the next onResumed does not
        // subscribe again.
        if ( force ) {
            this.key = null;
            this.params = null;
        }
        if ( !subscribed ) {
            return;
        }

        // A mismatched key is only logged. Unsubscribing still goes ahead with the passed key, not
        // the stored one.
        if ( !force && !StringUtils.areEqual(key,this.key) ) {
            LogUtils.logError("Attempt to unsubscribe with wrong key! Curr:"+this.key+" uns:"+key);
        }

        onUnsubscribeRequest(key);
        subscribed = false;
    }

    /**
     * Start subscription if needed
     * @param key that identifies what we want to subscribe to
     * @param params additional params
     */
    public void subscribe( Object key, Object params ) {
        // A null key is ignored, so resuming with nothing stored subscribes to nothing.
        if ( key == null ) {
            return;
        }
        if ( StringUtils.areEqual(key,this.key) && subscribed)
            return;
        unsubscribeKey(this.key);

        // The key is stored even while inactive, so onResumed subscribes with it later.
        this.key = key;
        this.params = params;

        if ( active ) {
            subscribed = true;
            onSubscribeRequest();
        }
    }

    public Object getKey() {
        return key;
    }

    /**
     * Called when unsubscription requested
     * @param key same key as the one used during subscription
     */
    public abstract void onUnsubscribeRequest(Object key);

    /**
     * Called when subscription requested
     */
    public abstract void onSubscribeRequest();
    /**
     * restore state of the handler by association with a specified key
     * @param keyObj subscription key
     * @param paramsObj optional params
     */
    public void restoreState(Object keyObj, Object paramsObj) {
        // Only stores key and params; this neither subscribes nor changes subscribed.
        key = keyObj;
        params = paramsObj;
    }

    public final LogSink getStateHandle() {
        return stateHandle;
    }

    public abstract String createHandlerName();
    /**
     * Denotes engaged state
     */
    public void onResumed() {
        // active must be set before subscribe, otherwise subscribe only stores the key.
        active = true;
        subscribe(key,params);
    }

    /**
     * Denotes not-engaged state
     */
    public void onPaused() {
        // Unsubscribes with the handler's own key, so no mismatch is logged. Key and params stay
        // for the next resume.
        active=false;
        unsubscribeKey(key);
    }

    public Object getParams() {
        return params;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Binds this handler to the given activity.
     *
     * @param activity activity to bind to
     */
    public abstract void onActivityCreated(Activity activity);

    /**
     * Unbinds this handler from the given activity.
     *
     * @param activity activity to unbind from
     */
    public abstract void onActivityDestroyed(Activity activity);

    /**
     * Will be called when the fragment should be bound to
     * @param activity  to bind to
     */
    public void onFrameAttached(ActivityFeatures activity) {
        //to be implemented in child
    }

    /**
     * Will be called when the fragment should be unbound from
     * @param activity to unbind from
     */

    public void onFrameDetached(ActivityFeatures activity) {
        //to be implemented in child
    }
}
