package app.broker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.ibpush.service.PushServiceRequest;
import com.ibpush.service.TwsPushConnectionHandler;

import cylerel.shared.app.BaseTwsPlatform;

/**
 * Basic access to the platform setup.
 */
public interface PlatformAccess {
    Application getApplication();

    default android.content.Context getContext() {
        return getApplication();
    }

    /** The id of the platform's own settings store (accounts.AccountId): the application's package. */
    default String getAccountId() {
        return getApplication().getPackageName();
    }

    /** The id of the account the session has selected, null before a login. */
    default String currentAccount() {
        account.Account a = control.Control.getInstance().getSelectedAccount();
        return a != null ? a.getId() : null;
    }

    boolean isPlatformReady();

    BaseTwsPlatform getPlatform();

    /**
     * Takes an extra flag, central, besides the receiver and the filter.
     */
    void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, boolean central);

    TwsPushConnectionHandler getPushService();

    /**
     * Push registration takes the push service request; the handler itself comes from getPushService.
     */
    void registerPush(PushServiceRequest request);
}
