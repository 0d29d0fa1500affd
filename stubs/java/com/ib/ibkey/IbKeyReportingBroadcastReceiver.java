package com.ib.ibkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Stand-in for the IB Key SDK's reporting receiver (the SDK itself is not available): hears the
 * key's state reports, sent as local broadcasts with ACTION.
 */
public abstract class IbKeyReportingBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.ib.ibkey.REPORTING";

    public static void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }
}
