/*
 * Contract for a host screen that shows async toasts as snackbars and async wizards. It also
 * exposes its context, the snackbar parent view, subscription keys and whether it is collapsing.
 * Default switches allow dialog recreation, toasts and wizards. Ids come from a shared counter.
 */
package cylerel.activity.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicInteger;

import toast.AsyncToast;
import toast.AsyncWizard;

/**
 * Contract of an activity host that shows async toasts and wizards.
 */
public interface AsyncActivityHost extends FeedbackCapable {

    Context getContext();

    /**
     * Fields in an interface are implicitly static final, so a single counter is shared by every
     * host. nextId increments it atomically and returns 1, 2, 3 and so on.
     */
    AtomicInteger idCounter = new AtomicInteger(0);

    BaseSubscription.SubscriptionKey createSubscriptionKey();
    boolean isCollapsing();

    default boolean allowAsyncDialogRecreate() {return true;}
    default boolean allowAsyncToast() {return true;}
    default boolean allowAsyncWizard() {return true;}
    void showAsyncToastSnackbar(AsyncToast data);
    void showAsyncWizard(AsyncWizard data);
    void onPageConfigMenuClick(View view);
    default void onReconfigure(Intent intent) {
    };

    ViewGroup snackBarView();

    static int nextId() {
        return idCounter.addAndGet(1);
    }
}
