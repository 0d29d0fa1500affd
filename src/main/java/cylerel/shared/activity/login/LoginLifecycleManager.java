package cylerel.shared.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows the login screen's life and feeds it the server's maintenance notice: the screen sets a
 * listener while it is resumed and gets the current notice at once and every change (null or
 * empty: no notice). The listener is dropped when the screen pauses.
 */
public final class LoginLifecycleManager {

    public interface MaintenanceListener {
        void onMaintenanceText(String text);
    }

    private static final LoginLifecycleManager s_instance = new LoginLifecycleManager();
    private final Handler m_ui = new Handler(Looper.getMainLooper());
    private volatile MaintenanceListener m_listener;
    private volatile String m_maintenanceText;
    private volatile boolean m_screenCreated;

    public static LoginLifecycleManager getInstance() {
        return s_instance;
    }

    private LoginLifecycleManager() {
    }

    public void onCreate(Bundle savedInstanceState) {
        m_screenCreated = true;
    }

    public void onPause() {
        m_listener = null;
    }

    public void setMaintenanceListener(MaintenanceListener listener) {
        m_listener = listener;
        if (listener != null) {
            listener.onMaintenanceText(m_maintenanceText);
        }
    }

    /** The server's maintenance notice changed (null: none). */
    public void setMaintenanceText(String text) {
        m_maintenanceText = text;
        final MaintenanceListener listener = m_listener;
        if (listener != null) {
            m_ui.post(() -> listener.onMaintenanceText(text));
        }
    }

    public String getMaintenanceText() {
        return m_maintenanceText;
    }
}
