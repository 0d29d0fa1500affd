/*
 * Application class that wires up the shared services at process start and holds process-wide
 * state that other code reaches through the static instance. onCreate runs a fixed chain of init
 * calls and stores any throwable in startupError instead of crashing. It sets initialized only
 * after the whole chain returns, so isInitialized tells callers whether startup finished.
 * startOrStopPushService creates or clears the push manager field on a background executor, and
 * the other push methods read that field through a local copy. Service binding, unbinding and
 * receiver unregistering are overridden so that failures are logged instead of thrown.
 */
package cylerel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ibpush.service.PushJobSchedulerService;
import com.ibpush.service.PushServiceRequest;
import com.ibpush.service.TwsPushConnectionHandler;

import control.ControlFlags;

import app.secure.SecureStorage;

import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.AppPlatformProvider;
import cylerel.shared.app.BaseTwsPlatform;
import fields.ResourceIds;
import cylerel.shared.app.ViewHelper;
import cylerel.shared.log.LogInitializer;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.GuardedWebView;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ListSorter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import fields.FieldCache;
import fields.FieldRegistry;
import fields.FieldServices;
import cylerel.shared.activity.orders.OrderFieldBase;

import push.PushServiceManager;

import app.login.AccountSession;
import app.login.SsoAuthBridge;
import app.login.TwsPlatformBridge;

import app.broker.AppServices;

import core.CoreModule;

import platform.PlatformRegistry;

import startup.StartupService;

import strings.ResourceStringProvider;
import strings.ResourceStrings;

import tokenauth.AuthDialogManager;

import util.StringUtils;
import util.UtilServices;

import utils.LogManager;
import utils.LogUtils;
import cylerel.shared.persistent.OrderStatusRules;
import utils.QuotesAdapter;

import localization.ContractStrings;

public class TwsApp extends Application {
	/**
	 * onCreate sets this before any init step and again in its finally block, so it is non-null
	 * even when startup failed; initialized tells the two cases apart.
	 */
	public static TwsApp instance = null;
	public boolean initialized = false;

	/**
	 * Holds the throwable caught in onCreate, or null when startup completed.
	 */
	public Throwable startupError;

	/**
	 * Thrown by verifyFilesDir; because it is raised inside onCreate, it ends up in startupError.
	 */
	public static class InvalidDataStateException extends RuntimeException{}

	@Override
	public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		// A throwing bind is logged and returned as false, the same result as a refused bind; the
		// app logger may not exist yet, so the platform log is used as a fallback.
		try {
			return super.bindService(intent, conn, flags);
		} catch (Throwable cause) {
			if (LogManager.getInstance() != null)
				LogUtils.logError("Failed to bind due to " + cause.getMessage());
			else
				Log.e("atws", "Failed to bind due to " + cause.getMessage());
		}
		return false;
	}

	@Override
	public boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
		try {
			return super.bindService(service, flags, executor, conn);
		} catch (Throwable cause) {
			if (LogManager.getInstance() != null)
				LogUtils.logError("Failed to bind due to " + cause.getMessage());
			else
				Log.e("atws", "Failed to bind due to " + cause.getMessage());
		}
		return false;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		// Unbinding a connection that is not registered makes the platform throw; here that is
		// only logged.
		try {
			super.unbindService(conn);
		} catch (Throwable cause) {
			LogUtils.logError("Failed to unbind " + conn + " due to " + cause.getMessage());
		}
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch (Throwable cause) {
			LogUtils.logErrorWithCause("Failed to unregister BroadcastReceiver of type " + receiver.getClass(), cause);
		}
	}

	public static PushServiceManager getPushManager(TwsApp app) {
		return app.pushManager;
	}

	public static void setPushManager(TwsApp app, PushServiceManager pushManager) {
		app.pushManager = pushManager;
	}

	public PushServiceManager pushManager;

	public static boolean isInitialized() {
		// False before onCreate has run, and also when onCreate ended with a throwable before its
		// final setInitialized(true).
		return instance != null && instance.initialized;
	}

	/** As getInstance(); the login code reaches the application this way. */
	public static TwsApp instance() {
		return getInstance();
	}

	public static TwsApp getInstance() {
		// Throws NullPointerException if called before onCreate has set the instance; callers that
		// may run that early can check isInitialized first.
		return Objects.requireNonNull(instance);
	}

	public void setInitialized(boolean b) {
		initialized = b;
	}

	public final void createDefaultNotificationChannel() {
		Resources res = getResources();

		CharSequence name = res.getString(R.string.CHANNEL_DEFAULT_NAME);
		String description = res.getString(R.string.CHANNEL_DEFAULT_DESCRIPTION);

		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		// Uses channel id "default" at default importance; creating a channel with an id that
		// already exists only updates its name and description, so this can run on every start.
		NotificationChannel channel = new NotificationChannel("default", name, importance);
		channel.setDescription(description);

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Makes sure that we have a valid app files dir that can be listed
	 */
	public final void verifyFilesDir() {
		Context context = getApplicationContext();

		String logRoot = context.getFilesDir().getAbsolutePath();

		File dir = new File(logRoot);

		// listFiles returns null when the path is not a readable directory and an empty array for
		// an empty one; only the null case aborts startup.
		File[] files = dir.listFiles();

		if (files == null) {
			throw new InvalidDataStateException();
		}
	}

	public final void fetchAdvertisingIdIfNeeded() {
		// Skips the lookup when the feature flag is off, when config is not loaded, or when an ID
		// is already stored, so a stored ID is never fetched again.
		if (!ControlFlags.isAdidEnabled() || PersistentConfig.instance == null || StringUtils.isNotEmpty(PersistentConfig.instance.getAdid()))
			return;

		// The advertising ID call blocks and may not run on the main thread, so it gets its own
		// single-thread executor.
		Executors.newSingleThreadExecutor().execute(this::fetchAdvertisingId);
	}

	public final void fetchAdvertisingId() {
		try {
			String adid;
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			// A null or empty ID counts as a failure and is not stored; the assignment inside the
			// condition keeps the ID for the success branch.
			if (adInfo != null && StringUtils.isNotEmpty(adid = adInfo.getId())) {
				LogUtils.logWithFlag("ADID = " + adid, true);
				PersistentConfig.instance.setAdid(adid);
				return;
			}
			LogUtils.logError("Failed to fetch ADID");
		} catch (Exception e) {
			LogUtils.logError("Failed to fetch ADID due to " + e.getMessage());
		}
	}

	public final String currentProcessName() {
		return Application.getProcessName();
	}

	public TwsPushConnectionHandler getPushConnectionHandler() {
		return pushManager;
	}

	public void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter intentFilter, boolean exported) {
		// From Android 13 (TIRAMISU) a receiver registration must state whether it is exported;
		// older versions use the call without that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			int export = exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED;
			registerReceiver(receiver, intentFilter, export);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	public void disconnectPushService() {
		// Reads the field once into a local, so that startOrStopPushService setting it to null
		// cannot slip in between the check and the call.
		final PushServiceManager manager = pushManager;
		if (manager != null)
			manager.disconnect();
	}

	public String sendPushRequest(String request) {
		final PushServiceManager manager = pushManager;
		if (manager != null)
			return manager.sendRequest(request);
		else
			return "No TwsPushConnectionHandler instance, probably AcmePush is disabled";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app language chosen through LanguageManager after any system configuration
		// change.
		LanguageManager.applyCurrentLocale(this);
	}

	@Override
	public void onCreate() {
		try {
			Log.d("aTws", "TwsApp()");
			Log.d("aTws", "TwsApp.onCreate()");

			final String curn = currentProcessName(), packn = getPackageName();
			// A process name that differs from the package name only produces a warning; startup
			// continues.
			if (!StringUtils.areEqual(curn, packn))
				Log.w("aTws", "TwsApp() started the process with non def name=" + curn + "; packageName=" + packn);

			// Set early so that init steps below that call TwsApp.getInstance() can find it.
			instance = this;

			{
				// One bridge object is the service provider for all four modules.
				final TwsPlatformBridge bridge = new TwsPlatformBridge();
				AppServices.setServices(bridge);
				UtilServices.setServices(bridge);
				SecureStorage.setServices(bridge);
				FieldServices.setServices(bridge);
			}
			new ViewHelper();
			BaseTwsPlatform.init(this);
			OrderFieldBase.init();
			FieldRegistry.init();
			ResourceIds.init();
			CoreModule.init();

			PersistentConfig.initialize(this);
			// SecureStorage gets the config right after it is created, before the crash check and
			// log setup.
			SecureStorage.setConfig(PersistentConfig.instance);

			// When this config flag is set, startup throws here, which runs the catch block below
			// with a real startup failure.
			if (PersistentConfig.instance != null && PersistentConfig.instance.isCrashOnInit()) {
				throw new RuntimeException("Simulation of crash on init!");
			}
			LogInitializer.init();

			AppBuildInfo.init(this);

			QuotesAdapter.enabled = true;
			QuotesAdapter.setAuthBridge(new SsoAuthBridge());
			QuotesAdapter.setListSorter(new ListSorter());

			AppBuildInfo.postInit();

			LanguageManager.initLocale(this);
			BaseUIUtil.setTabletLayout(false);
			AuthDialogManager.init(this);
			ResourceStrings.init(this);

			// Runs after config, logging and strings are set up, so that an unlistable files dir
			// is reported by the catch block.
			verifyFilesDir();

			fetchAdvertisingIdIfNeeded();

			PlatformRegistry.register(new AppPlatformProvider());
			ContractStrings.setStringProvider(new ResourceStringProvider());

			BaseTwsPlatform.onAppCreated();

			GuardedWebView.setAcceptFileSchemeCookies();

			OrderStatusRules.instance.init();

			createDefaultNotificationChannel();
			FieldCache.init();

			AccountSession.init();

			if (ControlFlags.isStartupServiceEnabled()) {
				StartupService.getInstance().start();
			}
			// Reached only when every step above returned normally.
			setInitialized(true);
		} catch (Throwable e) {
			// Any failure, errors included, is stored and reported instead of rethrown, so the
			// process keeps running with initialized left false.
			startupError = e;
			Log.e("aTws", "TwsApp.onCreate() error", e);
			Map<String, String> params = new HashMap<>();
			// If the config never loaded, a fixed label is anonymized in place of the user name.
			String uName = PersistentConfig.instance != null ? PersistentConfig.instance.getUname() : "earlycr";
			params.put(Analytics.Param.METHOD.id(), Analytics.anonymize(uName));
			params.put(Analytics.Param.ERROR.id(), "Uncaught exception in TwsApp.onCreate(): " + e);
			Analytics.logEvent(Analytics.Event.CRASH, e, params);
		} finally {
			// The finally block sets the instance again and calls super.onCreate whether or not
			// startup threw.
			instance = this;
			super.onCreate();
		}
	}

	@Override
	public void onTerminate() {
		Log.e("aTws", "TwsApp.onTerminate()");
		super.onTerminate();
	}

	public void startOrStopPushService(final PushServiceRequest request) {
		// The start-or-stop decision and the manager field change both run on the platform
		// executor, off the caller's thread.
		cylerel.shared.app.BaseTwsPlatform.execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean start = PushServiceManager.shouldStart(TwsApp.this, true);
					// When the push service should run, the manager is created on first use and
					// reused afterwards; otherwise any existing manager is stopped and dropped,
					// and scheduled push jobs are canceled.
					if (start) {
						if (getPushManager(TwsApp.this) == null) {
							setPushManager(TwsApp.this, new PushServiceManager(TwsApp.this));
						}
						getPushManager(TwsApp.this).start(request);
					} else {
						LogUtils.logWithFlag("TwsApp.startOrStopAcmePushService: DID NOT START:" + PushServiceManager.getNotStartedReason(TwsApp.this), false);
						if (getPushManager(TwsApp.this) != null) {
							getPushManager(TwsApp.this).stop();
							setPushManager(TwsApp.this, null);
						}
						PushJobSchedulerService.cancelJobs(TwsApp.this);
					}
				} catch (Throwable e) {
					// Failures are logged and swallowed, so the executor task does not throw.
					LogUtils.logErrorWithCause("Failed to manage Acme Push service", e);
				}
			}
		});

	}

	public Throwable getStartupError() {
		return startupError;
	}

	public void setStartupError(Throwable startupError) {
		this.startupError = startupError;
	}

}
