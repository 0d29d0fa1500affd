/*
 * Gets a push-messaging registration id for the app through Google Play services and Firebase, and
 * reports it or an error to a RegistrationCallback. registerForGcmService checks availability
 * first, then either reuses a stored, unexpired id or calls registerForGoogleMessaging to request
 * a new token. The static availability field is shared state: checkAvailability and every failure
 * branch overwrite it. Listeners in pendingListeners are one-shot. Each registerForGoogleMessaging
 * call ends by notifying them and then clearing the list, so a listener must be added again to
 * hear about a later attempt.
 */
package push.gcm;

import com.connection.auth2.AuthDebug;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ibpush.service.PushRegistry;

import api.ApiHolder;

import cylerel.shared.gcm.GcmAvailability;
import cylerel.shared.persistent.PersistentConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.broker.AppServices;

import accounts.AccountId;

import util.StringUtils;

import utils.DeviceUtils2;
import utils.LogUtils;

public abstract class GcmRegistration {

    /**
     * When isDisabled() returns true, registerForGoogleMessaging fails without asking Firebase,
     * and the failure is reported as CONNECTIVITY_ISSUE.
     */
    public static final DeviceUtils2 registrationLogger = new DeviceUtils2(
            "GCM registration Exception", PersistentConfig.instance.getSimGcmRegistrationException());

    /**
     * A raw list of GcmAvailabilityListener. All access synchronizes on the list itself. Entries
     * are removed once they have been notified.
     */
    public static final List pendingListeners = new ArrayList<GcmAvailabilityListener>();
    /**
     * Volatile so that callbacks on any thread read the latest value. It stays AVAILABLE until
     * checkAvailability or a failed token request replaces it.
     */
    public static volatile GcmAvailability availability = GcmAvailability.AVAILABLE;

    public static void addAvailabilityListener(GcmAvailabilityListener listener) {
        synchronized (pendingListeners) {
            pendingListeners.add(listener);
        }
    }

    /**
     * Maps the Play services result code for the app context to a GcmAvailability and stores it in
     * availability before returning whether it counts as available.
     */
    public static boolean checkAvailability() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(AppServices.getPlatformStore().getContext());
        availability = GcmAvailability.getByResultCode(result);
        return availability.available();
    }

    public static GcmAvailability getAvailability() {
        return availability;
    }

    /**
     * Copies and clears the list under the lock, then calls the listeners outside it. A callback
     * can therefore add or remove listeners without deadlocking or disturbing the iteration. Every
     * listener gets the same availability value.
     */
    public static void notifyListeners() {
        List listeners;
        synchronized (pendingListeners) {
            listeners = new ArrayList<GcmAvailabilityListener>(pendingListeners);
            pendingListeners.clear();
        }
        for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
            ((GcmAvailabilityListener) iter.next()).onAvailabilityChanged(availability);
        }
    }

    /**
     * With a null exception nothing is logged and the callback gets a generic message. With a null
     * callback the error is only logged as a warning.
     */
    public static void processException(Exception ex, RegistrationCallback processor) {
        if (ex != null) {
            LogUtils.logException(ex);
        }

        if (processor != null)
            processor.onError( ex != null ? ex.getMessage() : "Exception info unavailable");
        else {
            LogUtils.logWarning("GcmRegistrationService.processException: no processor to notify error of registration");
        }
    }

    /**
     * registers with the GCM(FCM) and calls back to callback object
     *
     * @param processor the callback object
     */
    public static void registerForGcmService(RegistrationCallback processor) {
	     if (ApiHolder.isLoggingEnabled()) {
            LogUtils.logDebug("GcmRegistrationService.registerForGcmService() processor=" + processor);
	     }

        // The default callback ignores success and logs errors, so the code below can call the
        // processor without null checks.
        if (processor == null) {
            processor = new RegistrationCallback() {
                public void onRegistered(String registrationId, boolean persist) {
                }

                public void onError(String message){
                    LogUtils.logError(message);
                }

                public String toString() {
                    return "GcmRegistrationService.registerForGcmService";
                }
            };
        }
        if (checkAvailability()) {
            AccountId pk = new AccountId(AppServices.getPlatformStore().getContext());
            String value = pk.getString("GcmRegistrationId");
            LogUtils.logDebug(String.format("Stored registrationId=%s", value));
            // A stored id that is non-empty and not expired is passed on with persist=false
            // because it is already saved. An empty or expired id triggers a new token request
            // instead.
            if (!StringUtils.isEmpty(value) && !PushRegistry.isExpired(value)) {
                processor.onRegistered(value, false);
            } else {
                registerForGoogleMessaging(processor);
            }
        } else {
            // availability was just set by checkAvailability, so its name gives the reason Play
            // services is unusable.
            String msg = String.format("GcmRegistrationService: Google Messaging is not available: %s", availability.name());
            LogUtils.logError(msg);
            processor.onError(msg);
        }
    }


    /**
     * registers with the GCM(FCM) service and calls back to the callback object with the token
     *
     * @param processor the callback object
     */
    public static void registerForGoogleMessaging(RegistrationCallback processor) {
        try {
	        if (ApiHolder.isLoggingEnabled()) {
     	        LogUtils.logWithFlag("GcmRegistrationService - Requesting registration for " + processor, true );
	        }
            if(registrationLogger.isDisabled()){
                // This exception is caught below, which sets availability to CONNECTIVITY_ISSUE.
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            /*
             * Retrieve registration id
             */
            String registrationId = FirebaseInstanceId.getInstance().getToken();
            if (AuthDebug.isDebugEnabled()) {
                LogUtils.logInfo("GcmRegistrationService.registerForGoogleMessaging Registration id: " + registrationId);
            }
            // An empty token counts as INTERNAL_ISSUE. Any exception held by the instance-id task
            // is passed on for logging and is sent to the callback.
            if (StringUtils.isEmpty(registrationId)) {
                LogUtils.logError("GcmRegistrationService.registerForGoogleMessaging: registration id is null ");
                availability = GcmAvailability.INTERNAL_ISSUE;
                Exception ex = FirebaseInstanceId.getInstance().getInstanceId().getException();
                processException(ex, processor);
                if (ex  == null) {
                    LogUtils.logError("GcmRegistrationService.registerForGoogleMessaging: Look for FirebaseInstanceId error messages for the root cause");
                }
            } else if (processor != null) {
                // persist=true tells the callback that this id is new and should be stored.
                processor.onRegistered(registrationId, true);
            } else {
                LogUtils.logWarning("GcmRegistrationService: no processor to notify registration");
            }
        } catch (IllegalStateException ex) {
            // Each exception type maps to its own state: IllegalStateException to INTERNAL_ISSUE,
            // IOException to CONNECTIVITY_ISSUE and SecurityException to INVALID_GPS. Any other
            // exception propagates to the caller.
            availability = GcmAvailability.INTERNAL_ISSUE;
            processException(ex, processor);
        } catch (IOException ex) {
            availability = GcmAvailability.CONNECTIVITY_ISSUE;
            processException(ex, processor);
        } catch (SecurityException ex) {
            availability = GcmAvailability.INVALID_GPS;
            processException(ex, processor);
        } finally {
            // Runs after success, a handled failure or an exception that propagates, so the
            // waiting listeners are always notified with the availability just set.
            notifyListeners();
        }
    }

    public static void removeAvailabilityListener(GcmAvailabilityListener listener) {
        synchronized (pendingListeners) {
            pendingListeners.remove(listener);
        }
    }
}
