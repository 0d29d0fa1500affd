/*
 * Owns the trades data model for a subscription and keeps it in step with the filter and the
 * subscription lifecycle. Subscribing loads trades with the current filter, and unsubscribing
 * stops them. A filter change made while unsubscribed is marked stale and reloaded at the next
 * subscribe or refreshData call. Model events and error dialogs reach the TradesFragment or its
 * activity through getActivityFeatures and are dropped when none is attached, while UI posts then
 * go to the platform. A busy LiveData lets observers track loading.
 */
package cylerel.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import fields.FieldIds;
import fields.FieldSet;

import app.orders.TradeFilter;
import app.valredex.BaseOrdersSubscription;

import cylerel.activity.base.ActivityFeatures;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.BaseTwsPlatform;

import trading.format.FilterUtil;

import util.StringUtils;

public class TradesSubscription extends BaseOrdersSubscription {
    public FieldSet currentFilter = new FieldSet();
    /**
     * Starts false, and isBusy treats a null value as not busy; setValue must run on the main
     * thread, because LiveData rejects other threads.
     */
    public final MutableLiveData busy = new MutableLiveData(false);

    /**
     * Used as a bit index: setFilter builds the fallback filter from 1 << filterMask.
     */
    public int filterMask;

    public TradesDataModel dataModel = new TradesDataModel() {
        @Override
        public void postToUiThread(Runnable runnable) {
            ActivityFeatures af = getActivityFeatures();
            Activity act = af == null ? null : af.getFragment().getActivity();
            if (act == null) {
                // Without an activity, the runnable still runs, through the platform's own
                // posting.
                BaseTwsPlatform.post(runnable);
            } else {
                act.runOnUiThread(runnable);
            }
        }

        @Override
        public FieldSet getContract() {
            // Returns the field itself, so the model sees a filter swapped in by replaceFilter on
            // its next call.
            return currentFilter;
        }

        @Override
        public void showError(String msg) {
            ActivityFeatures af = getActivityFeatures();
            FragmentActivity act = af == null ? null : af.getFragment().getActivity();
            // With no activity, the error is not shown anywhere.
            if (act != null) {
                AlertDialog.Builder b = new AlertDialog.Builder(act);
                b.setMessage(msg).setPositiveButton(R.string.CLOSE, TradesSubscription::onCloseClicked).create().show();
            }
        }
    };

    public TradesSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // Every model event is cast to TradesUpdateEvents and forwarded to the fragment.
        dataModel.setListener(models -> {
            onDataChanged((TradesDataModel.TradesUpdateEvents)models);
        });
    }

    public TradesDataModel getDataModel() {
        return dataModel;
    }

    /**
     * Nothing to do here: the dialog's button dismisses the dialog by itself.
     */
    public static void onCloseClicked(DialogInterface dialogInterface, int i) {
    }

    @Override
    public FilterUtil getFilter() {
        return (FilterUtil) super.getFilter();
    }

    public Boolean isBusy() {
        return Boolean.TRUE.equals(busy.getValue());
    }

    public void setBusy(boolean busy) {
        this.busy.setValue(busy);
    }

    public final void onDataChanged(TradesDataModel.TradesUpdateEvents models) {
        getLogger().log("TradesDataModel.TableChanged");
        ActivityFeatures action = getActivityFeatures();
        Fragment fragment = action != null ? action.getFragment() : null;
        if (fragment instanceof TradesFragment) {
            ((TradesFragment)fragment).dataChanged(models);
        }
    }

    public final void observeBusy(LifecycleOwner owner, Observer observer) {
        this.busy.observe(owner, observer);
    }

    public final void unobserveBusy(Observer observer) {
        busy.removeObserver(observer);
    }

    public boolean replaceFilter(FieldSet filter) {
        FieldSet fs = this.currentFilter;
        this.currentFilter = filter;
        // True when the old and new filters differ; the new filter is stored either way.
        return FieldIds.differ(fs, filter);
    }

    public int getFilterMask() {
        return filterMask;
    }

    public void setFilterMask(int filterMask) {
        this.filterMask = filterMask;
    }

    /**
     * Volatile, so a flag set on one thread is seen by refreshData or onSubscribe on another.
     */
    private volatile boolean m_resubscribeNeeded;

    /** Marks the trades as stale (filter changed while not subscribed): refreshData(true) then reloads them. */
    public void setResubscribeNeeded(boolean resubscribeNeeded) {
        m_resubscribeNeeded = resubscribeNeeded;
    }

    /**
     * Loads the trades again with the filter in force: now when subscribed, else at the next
     * subscribe. onlyIfNeeded: only when marked stale (setResubscribeNeeded).
     */
    public void refreshData(boolean onlyIfNeeded) {
        if (onlyIfNeeded && !m_resubscribeNeeded) {
            return;
        }
        if (isSubscribed()) {
            resubscribe();
        } else {
            m_resubscribeNeeded = true;
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Cleared before loading, because this load already uses the current filter.
        m_resubscribeNeeded = false;
        dataModel.loadTrades(getFilter());
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        dataModel.unsubscribeTrades();
    }

    @Override
    public void resubscribe() {
        getLogger().log(" resubscribe");
        super.resubscribe();
        ActivityFeatures action = getActivityFeatures();
        Fragment fragment = action != null ? action.getFragment() : null;
        // The fragment is told only after the base resubscribe has run.
        if (fragment instanceof TradesFragment) {
            ((TradesFragment)fragment).resubscribed();
        }
    }

    @Override
    public boolean setFilter(TradeFilter filter, boolean resubscribeIfNeeded) {
        getLogger().log("setFilter " + filter + " resubscribeIfNeeded = " + resubscribeIfNeeded);
        FilterUtil requested = (FilterUtil) filter;
        // a missing filter is compared as the one built from the current mask
        FilterUtil effective = requested == null ? FilterUtil.fromMask(1 << this.filterMask) : requested;
        boolean ret = false;
        // The comparison uses the mask-derived filter (filterMask 3 gives fromMask(8)), but the
        // requested value, which may be null, is what gets stored; a stored null equals a null.
        FilterUtil current = getFilter();
        if (!StringUtils.areEqual(current, requested) && !StringUtils.areEqual(current, effective)) {
            setFilter2(requested);
            if (resubscribeIfNeeded) {
                if (isSubscribed()) {
                    resubscribe();
                } else {
                    setResubscribeNeeded(true);
                }
            }
            // Trades from the old filter are cleared whether or not a resubscribe happens now.
            dataModel.clearTrades();
            ret = true;
        }
        // False when the stored filter matched either the requested or the mask-derived value; in
        // that case nothing is stored, cleared or resubscribed.
        return ret;
    }
}
