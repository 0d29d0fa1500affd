/*
 * Contract for an order screen: its content view, hosting activity, view lookup and a setter for
 * the account.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

public interface OrderScreen {
    ViewGroup contentView();

    Activity getActivity();

    Activity getActivityIfSafe();

    View findViewById(int id);

    void setAccount(final Account account);
}
