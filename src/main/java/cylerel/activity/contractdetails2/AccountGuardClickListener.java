/*
 * Wraps another click listener and drops each click, logging a warning, while the global Control
 * reports an account switch in progress; otherwise it passes the view on to the wrapped listener.
 */
package cylerel.activity.contractdetails2;

import android.view.View;

import utils.LogUtils;

/**
 * Click listener that ignores clicks while an account change is pending.
 */
public class AccountGuardClickListener implements View.OnClickListener {
    public final View.OnClickListener delegate;

    public AccountGuardClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        if (control.Control.getInstance().isAccountSwitching()) {
            LogUtils.logWarning("click is ignored - AccountChangePending");
            return;
        }

        delegate.onClick(v);
    }
}
