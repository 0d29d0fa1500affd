/*
 * Registers the device for push delivery, preferring Google's GCM and falling back to the IB Push
 * service, and reports the outcome to queued listeners. register hands each listener to
 * addListener on the TasksRunner; only the listener that finds the registering flag clear starts
 * registerWithFallback, and later ones wait for that same outcome. Outcomes go through
 * notifySuccess or notifyError, which deliver on the TasksRunner, call each queued listener, clear
 * the list and release the flag. A GCM connectivity failure stores a deadline before which the
 * availability check does not consult GCM; a later GCM success clears it.
 */
package push;

import com.connection.auth2.LoadedTokenData;
import com.ibpush.PushRegistrar;
import com.ibpush.PushRegistrationHost;

import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.TasksRunner;
import cylerel.shared.gcm.GcmAvailability;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.NotificationUtils;

import app.broker.AppServices;

import accounts.AccountId;

import push.gcm.GcmRegistration;
import push.gcm.RegistrationCallback;

import threads.BaseFeatureUpdater;

import util.CipherSpec;
import util.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.ClientIdentity;
import utils.DeviceUtils2;
import utils.TaggedLogger;

public class PushRegistrationManager {

	public static class RegistrationResult {

		/**
		 * Fixed at construction; the registration id is set afterwards by each success path.
		 */
		public final boolean newRegistration;
		public String registrationId;

		public RegistrationResult(boolean isNewRegistration) {
			this.newRegistration = isNewRegistration;
		}

		public boolean isNewRegistration() {
			return newRegistration;
		}

		public String getRegistrationId() {
			return registrationId;
		}

		public void setRegistrationId(String registrationId) {
			this.registrationId = registrationId;
		}

		@Override
		public String toString() {
			return String.format("RegistrationResult[id=%s,%s]", registrationId,
					newRegistration ? "NEW registration" : "NOT new registration");
		}
	}

	public interface RegistrationListener {

		void onSuccess(RegistrationResult result);

		void onError(String error);
	}

	public static final TaggedLogger log = new TaggedLogger("PushRegistrationManager.");
	public static final DeviceUtils2 playServicesState = new DeviceUtils2("Play Services Availability",
			PersistentConfig.instance.getSimGcmAvailability());
	public static PushRegistrationManager instance;

	/**
	 * True from the moment one listener starts a registration until its result is delivered, so a
	 * second registration is not started meanwhile.
	 */
	public final AtomicBoolean registering = new AtomicBoolean();
	/**
	 * Copy-on-write, so adding a listener while results are being delivered does not break the
	 * iteration.
	 */
	public final List listeners = new CopyOnWriteArrayList();

	public static PushRegistrationManager getInstance() {
		if (instance == null) {
			synchronized (PushRegistrationManager.class) {
				if (instance == null) {
					instance = new PushRegistrationManager();
				}
			}
		}

		return instance;
	}

	public static boolean isGooglePlayServicesAvailable() {
		// GCM availability is checked only once the stored deadline is in the past; a deadline of
		// 0, as stored after a GCM success, always passes, while a deadline one hour ahead makes
		// gcmAvailable false without calling checkAvailability.
		final boolean fallBackInForce = PersistentConfig.instance.getGcmToIbpush() < System.currentTimeMillis();
		final boolean gcmAvailable = fallBackInForce && GcmRegistration.checkAvailability();
		boolean googleServicesAvailable = playServicesState.resolve(gcmAvailable);

		log.log(String.format("isGooglePlayServices is '%s'(%s, %s)", googleServicesAvailable ? "available" : "NOT available", fallBackInForce ? gcmAvailable
				? "Google services is available"
						: "Google services is NOT available"
						: "IB Push fallback is in force", playServicesState));
		return googleServicesAvailable;
	}

	public static boolean isIbPushAllowed() {
		return PersistentConfig.instance.isEnableIbPush();
	}

	public final void notifyListenersError(String error) {
		registering.set(false);

		// Each queued listener hears the result once, then the list is emptied for the next
		// attempt.
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			((RegistrationListener) iterator.next()).onError(error);
		}
		listeners.clear();
	}

	public final void notifyListenersSuccess(RegistrationResult result) {
		registering.set(false);

		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			((RegistrationListener) iterator.next()).onSuccess(result);
		}
		listeners.clear();
	}

	public final void addListener(RegistrationListener listener) {

		listeners.add(listener);
		log.log("register->" + listener);
		// Only the caller that flips the flag from false to true starts registration; listeners
		// added while it runs just wait for its result.
		if (registering.compareAndSet(false, true)) {
			registerWithFallback();
		}
	}

	public final void notifyError(String error) {
		log.err("notifyError:" + error);
		// Delivery runs as a TasksRunner task; with no runner, the error is logged but no listener
		// is told.
		TasksRunner tasksRunner = TasksRunner.getInstance();
		if (tasksRunner != null) {
			tasksRunner.runTask(() -> notifyListenersError(error));
		}
	}

	public final void notifySuccess(RegistrationResult result) {
		log.log("notifySuccess:" + result, true);
		TasksRunner tasksRunner = TasksRunner.getInstance();
		if (tasksRunner != null) {
			tasksRunner.runTask(() -> notifyListenersSuccess(result));
		}
	}

	/**
	 * When an IBKey is configured the request is skipped and the listener is never called back.
	 */
	public void register(RegistrationListener listener) {

		boolean ibKeyConfigured = new AccountId(AppServices.getInstance().getApplication()).isIbKeyConfigured();
		if (ibKeyConfigured) {
			log.warning("register:skipped GCM registerForPush, IBKey configured concurrently");
		} else {
			TasksRunner tasksRunner = TasksRunner.getInstance();
			if (tasksRunner != null) {
				tasksRunner.runTask(() -> addListener(listener));
			}
		}
	}

	public final void registerGcm2() {
		log.debug("registerGcm()...");


		GcmRegistration.registerForGcmService(new RegistrationCallback() {
			@Override
			public void onError(String errorMessage) {
				// Falls back to IB Push only when it is allowed and the failure is a connectivity
				// issue; any other GCM error goes to the listeners.
				if (PushRegistrationManager.isIbPushAllowed() && GcmAvailability.CONNECTIVITY_ISSUE == GcmRegistration.getAvailability()) {
					log.warning("registerGcm(...) - error and fallback to registerIbPush(...)");
					// use IB Push instead of GCM for the next three days
					PersistentConfig.instance.setGcmToIbpush(System.currentTimeMillis() + 259200000L);
					registerIbPush2();
				} else {
					notifyError("registerGcm.error() error=" + errorMessage);
				}
			}

			@Override
			public void onRegistered(String registrationId, boolean isNewRegistration) {
				log.debug("registerGcm.process()");
				// A successful GCM registration clears any fallback deadline, so the next
				// availability check consults GCM again.
				if (PersistentConfig.instance.getGcmToIbpush() != 0L) {
					PersistentConfig.instance.setGcmToIbpush(0L);
				}

				RegistrationResult result = new RegistrationResult(isNewRegistration);
				result.setRegistrationId(registrationId);
				notifySuccess(result);
			}


			@Override
			public String toString() {
				return "PushRegistrationManager->registerGcm";
			}
		});
	}

	public final void registerIbPush2() {

		log.debug("registerIbPush()...");

		// When token data is already loaded, its endpoint URL becomes the id of a result that is
		// not marked new, and no registration call is made.
		LoadedTokenData loadedTokenData = BaseClient.getInstance().getTokenCache().getLoadedTokenData();
		if (loadedTokenData != null) {
			final String endPointUrl = loadedTokenData.getEndPointUrl();

			log.log("registerIbPush: skipped since Endpoint/SST are available; " + "LoadedTokenData endPointUrl=" + endPointUrl);
			RegistrationResult result = new RegistrationResult(false);
			result.setRegistrationId(endPointUrl);
			notifySuccess(result);
		} else {
			// registerIbPushEndpoint runs on a BaseFeatureUpdater worker; any Throwable it raises,
			// including its IOException, is reported as an error so listeners still hear back.
			new BaseFeatureUpdater("IbPushRegister") {

				@Override
				public void doWork() {
					try {
						registerIbPushEndpoint();
					} catch (Throwable e) {
						log.err("IbPushRegister error: " + e.getMessage(), e);
						notifyError(e.getMessage());
					}
				}
			}.start();
		}
	}

	public final void registerIbPushEndpoint() throws IOException {

		log.log("registerIbPushEndpoint", true);

		final String accountId = ClientIdentity.getInstance().getAccountNumber();
		final String clientId = ClientIdentity.getInstance().getCompositeKey();

		final PersistentConfig config = PersistentConfig.instance;
		// The internal host is used unless config asks for the public one; among public hosts, the
		// QA host is picked when the test cipher flag is set. With usePublicPushHost true and
		// isIbPushTestCipher false this picks PUBLIC_WIRE_REGISTRATION_HOST, and a null config
		// also ends on that host.
		PushRegistrar.Endpoint registrationEndpoint = PushRegistrar.register(
				(config != null && !config.usePublicPushHost())
						? PushRegistrationHost.INTERNAL_WIRE_REGISTRATION_HOST
								: (config != null && config.isIbPushTestCipher())
				? PushRegistrationHost.PUBLIC_WIRE_QA_REGISTRATION_HOST : PushRegistrationHost.PUBLIC_WIRE_REGISTRATION_HOST,
						accountId, "Handy Trader", clientId);

		// The value named endpoint holds the registrar's error text; empty means no error.
		String endpoint = registrationEndpoint.getError();
		final BigInteger k = registrationEndpoint.getKey();
		String devToken = registrationEndpoint.getDevToken();

		// Success needs all three: no error text, a key, and a non-empty device token.
		if (StringUtils.isNull(endpoint) && k != null && StringUtils.isNotNull(devToken)) {

			// BigInteger.toByteArray gives the key's big-endian two's-complement bytes, which may
			// start with an extra zero byte; they are saved with the device token and the SST.
			CipherSpec cipherSpec = new CipherSpec(1, k.toByteArray());
			BaseClient.getInstance().getTokenCache().saveRegistration(cipherSpec, devToken, registrationEndpoint.getSst());

			RegistrationResult result = new RegistrationResult(true);
			result.setRegistrationId(devToken);

			notifySuccess(result);
		} else {
			// Without error text, the message shows the key or that it is missing, plus the
			// endpoint object's toString.
			String errMessage = StringUtils.isNotNull(endpoint)
					? endpoint
							: String.format("K is '%s' , endpoint is '%s'", k == null ? "NOT available" : k,
									registrationEndpoint);
			notifyError("registerIbPushEndpoint: " + errMessage);
			if (PersistentConfig.instance.isIbPushDebugInNotificationBar()) {
				final String errorMessage = errMessage;
				BaseTwsPlatform.execute(new Runnable() {
					@Override
					public void run() {
						NotificationUtils.showDebugNotification("PushReg", "registerIbPushEndpoint",
								"err: " + errorMessage);

					}
				});
			}
		}
	}

	/**
	 * Prefers GCM, then IB Push if it is allowed, and otherwise reports an error. An
	 * IllegalStateException is logged and reported to the listeners.
	 */
	public final void registerWithFallback() {
		try {
			if (isGooglePlayServicesAvailable()) {
				registerGcm2();
			} else if (isIbPushAllowed()) {
				registerIbPush2();
			} else {
				notifyError(
						"Goggle Services is NOT available & IBPush is NOT allowed( " + "check Config.ibPushEnabledByDev() )");
			}
		} catch (IllegalStateException e) {
			log.err("register failed: " + e, e);
			notifyError("register failed: " + e);
		}
	}

}
