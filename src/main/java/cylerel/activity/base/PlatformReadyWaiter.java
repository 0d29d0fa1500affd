/*
 * Defers work until the TwsPlatform singleton exists. If the platform is not yet initialized at
 * construction, a local receiver for the PLATFORM_READY broadcast is registered. Until that
 * broadcast, runWhenReady queues tasks; once the platform is known, it runs them at once on the
 * caller's thread. On the broadcast, the receiver stores the platform and posts each queued task
 * to the activity's UI thread, unless the activity is destroyed. It then clears the queue and
 * always unregisters itself. scheduleStart and scheduleStop send the platform's onResume and
 * onPause through this same path.
 */
package cylerel.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cylerel.app.TwsApp;

import java.util.LinkedList;
import java.util.List;

import app.login.TwsPlatform;

import utils.LogUtils;

public class PlatformReadyWaiter {

    /**
     * Tasks are kept in the order they were added and are emptied only after a successful dispatch
     * on the ready broadcast.
     */
    public volatile List<Runnable> pendingTasks = new LinkedList<>();
    public TwsPlatform platform;
    public final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            getPlatform().onResume();
        }
    };

    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            getPlatform().onPause();
        }
    };

    public final Activity activity;

    public PlatformReadyWaiter(Activity activity) {
        this.activity = activity;
        if (!TwsPlatform.isInitialized()) {
            Log.i("aTws", "********* Starting activity before system init done********");
            // Instance field initializers run before the constructor body, so
            // platformReadyReceiver is already set here even though it is declared below.
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(platformReadyReceiver, new IntentFilter("cylerel.app.service.PLATFORM_READY"));
        } else {
            platform = TwsPlatform.getInstance();
        }
    }

    public BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                platform = TwsPlatform.getInstance();
                // Queued tasks are dispatched only for the expected action and a live activity;
                // otherwise they stay queued. Any exception is logged.
                if ("cylerel.app.service.PLATFORM_READY".equals(intent.getAction()) && !activity.isDestroyed()) {
                    for (Runnable task: pendingTasks) {
                        activity.runOnUiThread(task);
                    }
                    pendingTasks.clear();
                    LogUtils.logWithFlag(activity.getClass().getSimpleName() + " on service ready received", true);
                }
            } catch (Exception e) {
                LogUtils.logErrorWithCause("Error while processing on onBind task", e);
            } finally {
                // Unregistering in finally makes the receiver one-shot, whether or not the
                // dispatch succeeded.
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(platformReadyReceiver);
            }
        }
    };

    /**
     * Once the platform is known, the task runs synchronously on the calling thread instead of
     * being queued.
     */
    public void runWhenReady(Runnable task) {
        if (platform != null) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public TwsPlatform getPlatform() {
        return platform;
    }

    public void scheduleStop() {
        runWhenReady(stopTask);
    }

    public void scheduleStart() {
        runWhenReady(startTask);
    }
}
