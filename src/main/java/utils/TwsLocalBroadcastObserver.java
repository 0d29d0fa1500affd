/*
 * A lifecycle observer that, once its owner is created, registers a single LocalBroadcastManager
 * receiver for a fixed list of actions and hands each matching intent to a Kotlin handler, then
 * unregisters it on destroy. The static broadcast method sends such intents. Both paths depend on
 * ResourceStrings.context(), and when it is null nothing is sent or registered.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import strings.ResourceStrings;

/**
 * Receives the app's local broadcasts of the given actions while its lifecycle is created:
 * registered in onCreate, unregistered in onDestroy.
 */
public class TwsLocalBroadcastObserver implements DefaultLifecycleObserver {

    private final List<String> m_actions;
    private final Function2<Context, Intent, Unit> m_handler;
    /**
     * Set only between a registering onCreate and the next onDestroy; it also marks that a
     * receiver is already registered.
     */
    private BroadcastReceiver m_receiver;

    public TwsLocalBroadcastObserver(List<String> actions, Function2<Context, Intent, Unit> handler) {
        m_actions = actions;
        m_handler = handler;
    }

    /** Sends a local broadcast of the action to the app. */
    public static void broadcast(String action) {
        Context context = ResourceStrings.context();
        // With no context the broadcast is dropped without notice.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Context context = ResourceStrings.context();
        // A second onCreate while registered returns here, so one observer never holds two
        // receivers.
        if (context == null || m_receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : m_actions) {
            filter.addAction(action);
        }
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                m_handler.invoke(c, intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(m_receiver, filter);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Context context = ResourceStrings.context();
        if (context != null && m_receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(m_receiver);
        }
        // Cleared even when no context was there to unregister with, so a later onCreate can
        // register again.
        m_receiver = null;
    }
}
