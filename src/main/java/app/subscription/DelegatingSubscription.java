/*
 * Forwards lifecycle, refresh, filtering and state queries to a DelegateModel, which is the same
 * object as the model that the superclass built through createModel. Subclasses must return a
 * DelegateModel from createModel, or the constructor's cast throws ClassCastException. Filtering
 * is reported as disabled, yet setFilter still passes filter text to the delegate.
 */
package app.subscription;

import cylerel.shared.activity.base.BaseSubscription;

import java.util.List;

import app.model.DelegateModel;
import app.model.FilterListener;
import cylerel.shared.ui.table.FilterTextChangedEvent;
import app.state.ModelState;

public abstract class DelegatingSubscription extends ModelSubscription
    implements FilterTextChangedEvent
{
    public DelegateModel delegate;
    /**
     * The one-argument form always uses sticky state.
     */
    public DelegatingSubscription(BaseSubscription.SubscriptionKey key)  {
        this(key, true);
    }
    public DelegatingSubscription(BaseSubscription.SubscriptionKey key, boolean stickyState)  {
        super(key, stickyState);
        // The superclass constructor has already created the model, so delegate is a typed
        // reference to that same object.
        delegate = (DelegateModel) getModel();
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    @Override
    public void onUnsubscribe() {
        delegate.stop();
    }

    @Override
    public void onSubscribe() {
        delegate.start();
    }

    /**
     * treatNoDataAsError is a boxed Boolean, so null can be passed on to the delegate unchanged.
     */
    public void refresh(boolean useThread, ModelState reasonState, boolean showAsProgress, Boolean treatNoDataAsError, Runnable doneCallback) {
        delegate.refresh(useThread, reasonState, showAsProgress, treatNoDataAsError, doneCallback);
    }

    @Override
    public ModelState getModelState() {
        return delegate.getModelState();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getItems() {
        return delegate.getItems();
    }

    @Override
    public boolean[] getFlags() {
        return delegate.getFlags();
    }

    @Override
    public ModelState getReportedState() {
        return delegate.getReportedState();
    }

    public void setFilter(String filter) {
        delegate.setFilter(filter);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void setFilterListener(FilterListener listener) {
        delegate.setFilterListener(listener);
    }

    public void setRequestId(Long requestId)   {
        delegate.setRequestId(requestId);
    }
}
