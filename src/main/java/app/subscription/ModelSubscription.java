/*
 * Gives a stateful subscription exactly one model, created once in the constructor through the
 * abstract createModel, and forwards subscribe, request and state queries to it.
 */
package app.subscription;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import app.model.SubscriptionModel;

public abstract class ModelSubscription extends StatefulSubscriptionActivity {
    public final SubscriptionModel model ;
    public ModelSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, true);
    }
    /**
     * createModel is called with this during construction, before subclass field initializers run,
     * so implementations must not depend on their own fields. The result is final.
     */
    public ModelSubscription(BaseSubscription.SubscriptionKey key, boolean stickyState) {
        super(key, stickyState);
        this.model = createModel(this);
    }

    public abstract SubscriptionModel createModel(StatefulSubscriptionActivity delegate);

    public SubscriptionModel getModel() {
        return model;
    }

    public void subscribe(Long reason, boolean complete, boolean skipLogin) {
        model.subscribe(reason, complete, skipLogin);
    }

    /**
     * A request for an account always passes null as the second argument.
     */
    public void request(String accountId) {
        model.request(accountId, null);
    }

    public StatefulSubscriptionActivity.TextDialogState getStatusInfo() {
        return model.getStatusInfo();
    }

    public SubscriptionModel.State getState() {
        return model.getState();
    }
}
