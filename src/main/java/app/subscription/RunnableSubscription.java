/*
 * A delegating subscription backed by a RunnableModel. It also holds a Runnable callback that is
 * only stored and returned here, never invoked.
 */
package app.subscription;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import app.model.ConditionParam;
import app.model.RunnableModel;
import app.model.SubscriptionModel;

public class RunnableSubscription extends DelegatingSubscription implements ConditionParam {
    public Runnable callback;
    public RunnableSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Runs during construction, and DelegatingSubscription casts this result to DelegateModel.
     */
    @Override
    public SubscriptionModel createModel(StatefulSubscriptionActivity delegate) {
        return new RunnableModel(delegate);
    }

    public Runnable getCallback() {
        return callback;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

}
