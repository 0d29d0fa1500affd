/*
 * Keeps the last known connectivity state and passes each change on to registered listeners.
 * onReceive works the current state out from the broadcast and the active network, stores it, and
 * notifies listeners only on the first broadcast or when the state differs from the stored one.
 */
package cylerel.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears connectivity changes (registered by the platform) and tells its listeners whether the
 * device is online now, so connections can be dropped or retried.
 */
public class NetworkStateReciever extends BroadcastReceiver {

    public interface Listener {
        void onNetworkStateChanged(boolean connected);
    }

    public static final List<Listener> s_listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first broadcast arrives, which isConnected reads as online.
     */
    public static volatile Boolean s_connected;

    public static void addListener(Listener l) {
        if (l != null && !s_listeners.contains(l)) {
            s_listeners.add(l);
        }
    }

    public static void removeListener(Listener l) {
        s_listeners.remove(l);
    }

    /** Last known state; true until a change has been heard. */
    public static boolean isConnected() {
        Boolean c = s_connected;
        return c == null || c;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        // With no active network the capabilities come back null, which counts as offline.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Online only when the broadcast does not report lost connectivity and the active network
        // offers internet.
        boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && isOnline(context);
        Boolean previous = s_connected;
        s_connected = connected;
        // Example: offline, then offline again notifies once; a later online notifies again.
        if (previous == null || previous != connected) {
            Log.i("aTws", "NetworkStateReciever: connected=" + connected);
            for (Listener l : s_listeners) {
                l.onNetworkStateChanged(connected);
            }
        }
    }
}
