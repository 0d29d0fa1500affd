/*
 * Declares what a chart screen host supplies beyond chart subscription and order callbacks: data
 * notification, theme flag, its Activity, subscription owner and order-editor launch.
 */
package cylerel.shared.chart;

import android.app.Activity;

import control.OrderSide;

import cylerel.shared.activity.base.ChartSubscription;

import orders.OrderRecord2;

import oca.OcaFragmentCallbacks;

public interface ChartActivityHost extends ChartSubscription.ChartActivity, OcaFragmentCallbacks {
    void baseNotifyOnData();

    boolean darkTheme();

    Activity getActivity();

    ChartSubscriptionOwner getISubscription();

    void openOrderEditActivity(Double price, OrderRecord2 order, OrderSide side);
}
