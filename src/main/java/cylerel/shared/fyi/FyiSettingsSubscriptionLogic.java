/*
 * Loads, holds and saves a user's FYI notification settings on behalf of a host activity.
 * subscribe starts the main state, listens for GCM availability and requests all configurations.
 * That callback then requests the active ones, which are synced against the full list and, on the
 * UI thread, turned into a FyiConfigurationData handed to the listener before the main state is
 * released. saveChanges sends edited section data, the push status, or both, each under the
 * secondary state, which the save callbacks release. Nested classes parse each property's
 * "min|max|step" bounds and rebuild FyiConfiguration objects for saving.
 */
package cylerel.shared.fyi;

import fyidata.ActiveConfigCallback;
import fyidata.AllConfigCallback;
import fyidata.FyiConfigValue;
import fyidata.FyiConfiguration;
import fyidata.FyiPropertyKey;

import feature.fyi.lib.model.FyiType;

import fyiservice.FyiService;

import app.listeners.StatusListener;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.base.StatefulSubscriptionActivity.CancelableState;
import cylerel.shared.app.AppExecutors;
import cylerel.shared.gcm.GcmAvailability;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;

import push.gcm.GcmAvailabilityListener;
import push.gcm.GcmRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.broker.AppServices;

import utils.LogUtils;
import util.StringUtils;

public class FyiSettingsSubscriptionLogic {
	public final StatefulSubscriptionActivity host;
	/**
	 * Started in subscribe and released once the active list has been applied, or on unsubscribe.
	 */
	public final CancelableState mainQueue;
	/**
	 * Started once for each save branch in saveChanges and released by that save's callback, or on
	 * unsubscribe.
	 */
	public final CancelableState secondaryQueue;
	/**
	 * When this is null, getListener looks for a listener among the host's activity features
	 * instead.
	 */
	public FyiListener listener;

	/**
	 * Must be stored before the active list arrives, because the active callback syncs against it
	 * and builds sections from it.
	 */
	public List allConfigurations;
	/**
	 * Stays null until the first active list is applied; later lists skip the rebuild and only
	 * release the main state.
	 */
	public List activeConfigurations;
	public FyiConfigurationData fyiConfigData;

	public final ActiveConfigCallback activeConfigCallback = new ActiveConfigCallback() {

		@Override
		public void onProgress(int stringRes) {
			// ignore
		}

		@Override
		public void onError(String message) {
			LogUtils.logError(message);
		}

		@Override
		public void onConfigurations(int requestId, List activeConfigs) {
			LogUtils.logInfo("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
			FyiService.sync(allConfigurations, activeConfigs);
			FyiService.sync(activeConfigs, allConfigurations);
			applyActiveConfiguration(activeConfigs);
		}
	};

	public final AllConfigCallback allConfigCallback = new AllConfigCallback() {

		@Override
		public void onProgress(int stringRes) {
			// ignore
		}

		@Override
		public void onError(String message) {
			LogUtils.logError(message);
		}

		@Override
		public void onConfigurations(int requestId, List configurations) {
			LogUtils.logInfo("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
			allConfigurations = configurations;
			// The active request is chained here so that it starts only after allConfigurations is
			// stored. With no session facade, nothing is applied, and the main state stays started
			// until unsubscribe.
			FyiService fyiService = AppServices.instance().getSessionFacade();
			if (fyiService != null) {
				fyiService.requestActiveConfigurations(activeConfigCallback);
			}
		}
	};

	public final GcmAvailabilityListener gcmCallback = new GcmAvailabilityListener() {
		@Override public void onAvailabilityChanged(final GcmAvailability availability) {
			final FyiListener listener = getListener();
			// A change is dropped when no listener is found or the host is not ready; otherwise
			// delivery is posted to the host's UI thread.
			if (listener != null && host.isReady()) {
				runOnHost(new Runnable() {
					@Override public void run() {
						listener.gcmAvailabilityUpdated(availability);
					}
				});
			}
		}
	};

	public FyiSettingsSubscriptionLogic(StatefulSubscriptionActivity host)
	{
		this.host = host;
		
		mainQueue = host.new CancelableState();
		secondaryQueue = host.new CancelableState();
	}
	
	/**
	 * Does not queue anything: it passes the state to host.clearStateAsync, which is how every
	 * started state is ended here.
	 */
	public void enqueue(StatefulSubscriptionActivity.ActivityState node) {
		host.clearStateAsync(node);
	}

	public FyiConfigurationData getConfigData() {
		return fyiConfigData;
	}

	public final void saveFyiConfig() {
		LogUtils.logInfo("FYIConfigurationData.saveFyiConfig().run()");

		// This runs on an executor thread started by saveChanges, which has already checked that
		// fyiConfigData is non-null.
		saveConfigToServer(fyiConfigData.buildActiveList(), new FyiSaveCallback(this));
	}

	public void applyActiveConfiguration(final List activeConfigs) {
		if (activeConfigurations == null) {
			runOnHost(new Runnable() {
				@Override public void run() {
					try {
						activeConfigurations = activeConfigs;

						FyiListener listener = getListener();
						if (listener != null && host.isReady()) {
							if (fyiConfigData == null) {
								fyiConfigData = new FyiConfigurationData(allConfigurations, activeConfigurations);
							}
							else {
								// Reusing the object keeps its existing sections, because init
								// adds only type codes it does not already hold; init does reset
								// both change flags.
								fyiConfigData.init(allConfigurations, activeConfigurations);
							}
							listener.onFyiSettings(fyiConfigData);
						}
					} catch (Exception e) {
						LogUtils.logException(e);
					} finally {
						// The finally block releases the main state even when no listener is
						// found, the host is not ready, or building the data throws.
						enqueue(mainQueue);
					}
				}
			});
		}
		else {
			enqueue(mainQueue);
		}
	}

	public FyiListener getListener() {
		if (listener == null) {
			ActivityFeatures activityFeatures = host.getActivityFeatures();
			// The fallback is looked up on each call and is not stored in the field.
			if (activityFeatures != null && activityFeatures instanceof FyiListener) {
				return (FyiListener) activityFeatures;
			}
		}
		return listener;
	}

	public void saveChanges() {
		LogUtils.logInfo("FYIConfigurationData.saveFyiConfig()");
		// Returns early when there is no data or neither change flag is set.
		if (fyiConfigData == null || !(fyiConfigData.isDataChanged() || fyiConfigData.isPushChanged())) {
			// nothing has changed
			return;
		}
		if (fyiConfigData.isDataChanged()) {
			LogUtils.logInfo(" data was changed by user. start save...");
			secondaryQueue.startAction();
			// The save call runs off the calling thread; FyiSaveCallback releases the secondary
			// state when the save reports back.
			AppExecutors.instance().execute(() -> saveFyiConfig());
		}
		if (fyiConfigData.isPushChanged()) {
			LogUtils.logInfo(" push notifications status was changed by user. start save...");
			AppSettings appSettings = UserPersistentStorage.getInstance();
			if (appSettings != null) {
				// When both flags are set, the secondary state is started twice, once per branch.
				secondaryQueue.startAction();

				boolean newNotifyPushStatus = appSettings.isAuthenticated();
				String accountName = appSettings.getUrl();

				FyiService fyiService = AppServices.instance().getSessionFacade();
				if (fyiService != null) {
					fyiService.saveNotifyPush(accountName, newNotifyPushStatus, new StatusListener() {
						// This listener releases the secondary state only on progress; a message
						// is just logged.
						@Override public void onProgress(int stringRes) {
							enqueue(secondaryQueue);
						}

						@Override public void onMessage(String message) {
							LogUtils.logError(message);
						}
					});
				}
			} else {
				LogUtils.logError("Push notifications settings were not changed. UserPersistentStorage.instance()=null");
			}
		}
	}

	public void subscribe() {
		LogUtils.logInfo("FyiSettingsSubscriptionLogic.subscribe()");
		// The main state is started before any request, so it is already in place when
		// applyActiveConfiguration releases it.
		mainQueue.startAction();

		GcmRegistration.addAvailabilityListener(gcmCallback);

		FyiService fyiService = AppServices.instance().getSessionFacade();
		if (fyiService != null) {
			fyiService.requestAllConfigurations(allConfigCallback);
		}
	}

	public void runOnHost(Runnable runnable) {
		host.postToUi(runnable);
	}

	public void unsubscribe() {
		LogUtils.logInfo("FyiSettingsSubscriptionLogic.unsubscribe()");

		// Both states are released here whether or not the load or the saves have finished.
		GcmRegistration.removeAvailabilityListener(gcmCallback);
		enqueue(mainQueue);
		enqueue(secondaryQueue);
	}

	public static void saveConfigToServer(List data, StatusListener callback) {
		FyiService fyiService = AppServices.instance().getSessionFacade();
		// With no session facade, the callback is never called, so the secondary state stays
		// started until unsubscribe.
		if (fyiService != null) {
			fyiService.saveConfigs(data, callback);
		}
	}

	public static class FyiConfigurationData {
		/**
		 * Keyed by type code; because this is a HashMap, buildActiveList does not follow the order
		 * of allList.
		 */
		public final Map sections = new HashMap();
		public boolean isDataChanged;
		public boolean isPushChanged;
		public List activeList;

		public FyiConfigurationData(List allList, List activeConfigs) {
			init(allList, activeConfigs);
		}

		public void init(List allList, List activeList) {
			LogUtils.logInfo("FYIConfigurationData.init()");

			isDataChanged = false;
			isPushChanged = false;

			this.activeList = activeList;

			// When a type code repeats in allList, the first configuration is used and later ones
			// are skipped.
			for (Object o : allList) {
				FyiConfiguration confType = (FyiConfiguration) o;
				String typeCode = confType.getType().getCode();

				if (!sections.containsKey(typeCode)) {
					// FyiSectionData reads the found active configuration directly, so each type
					// code is expected to have one in activeList.
					FyiConfiguration activeSection = FyiService.findConfiguration(activeList, typeCode);

					FyiSectionData section = new FyiSectionData(confType, activeSection);

					sections.put(typeCode, section);
				}
			}
		}

		public List buildActiveList() {
			LogUtils.logInfo("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");

			List result = new ArrayList();
			for (Object o : sections.values()) {
				FyiSectionData confData = (FyiSectionData) o;
				result.add(confData.buildActiveConfiguration());
			}

			return result;
		}

		public boolean isDataChanged() {
			return isDataChanged;
		}

		public void markDataChanged() {
			isDataChanged = true;
		}

		public boolean isPushChanged() {
			return isPushChanged;
		}

		public void markPushChanged() {
			isPushChanged = true;
		}

		public FyiSectionData getSection(String typeCode) {
			return (FyiSectionData) sections.get(typeCode);
		}

		public List getActiveList() {
			return activeList;
		}
	}

	public static class FyiSectionData {
		public final Map properties = new HashMap();
		public final FyiType type;
		public boolean enabled;
		public String name;
		public boolean on;
		public boolean supported;

		public FyiSectionData(FyiConfiguration defaultConfig, FyiConfiguration activeConfig) {
			type = defaultConfig.getType();

			enabled = activeConfig.isEnabled();
			name = activeConfig.getName();
			// An empty name makes a section supported and on. A named, unsupported section is
			// forced on: for a name "X" with isSupported false, supported is false and on is true.
			supported = StringUtils.isNotEmpty(name) ? activeConfig.isSupported() : true;
			on = supported ? activeConfig.isOn() : true ;

			for (Object o : defaultConfig.getProperties().entrySet()) {
				final Map.Entry entry = (Map.Entry) o;
				FyiPropertyKey propType = (FyiPropertyKey) entry.getKey();
				FyiConfigValue value = (FyiConfigValue) entry.getValue();

				String propTypeCode = propType.getCode();

				if (!properties.containsKey(propTypeCode)) {
					String boundaryString = value.getValue();

					// The expected format is "min|max|step", and any parts after the third are
					// ignored. For "0|100|0.5", min is 0, max is 100, step is 0.5, and the
					// precision is 3-1-1 = 1 decimal; a step of "5" gives precision 0.
					List parts = StringUtils.split(boundaryString, "|");

					if (parts.size() >= 3) {
						String minString = (String) parts.get(0);
						String maxString = (String) parts.get(1);
						String stepString = (String) parts.get(2);

						float min;
						float max;
						float step;

						try {
							min = Float.parseFloat(minString);
							max = Float.parseFloat(maxString);
							step = Float.parseFloat(stepString);
						} catch (NumberFormatException e) {
							LogUtils.logError("min|max|step parse error for input: " + boundaryString);
							// A property whose bounds fail to parse, or that has fewer than three
							// parts, gets no entry and is left out when saving.
							continue;
						}

						int dotIndex = stepString.indexOf('.');
						int precision = dotIndex != -1 ? stepString.length() - dotIndex - 1 : 0;

						// Both values stay 0 when there is no active value, fewer than two parts,
						// or a parse error. For "3|x", activeMin becomes 3 before the parse fails,
						// so activeMax stays 0.
						float activeMin = 0;
						float activeMax = 0;

						FyiConfigValue activeValue = findConfiguration(activeConfig, propTypeCode);
						if (activeValue != null) {
							String activeBoundaryString = activeValue.getValue();

							List actParts = StringUtils.split(activeBoundaryString, "|");

							if (actParts.size() >= 2) {
								String activeMinString = (String) actParts.get(0);
								String activeMaxString = (String) actParts.get(1);

								try {
									activeMin = Float.parseFloat(activeMinString);
									activeMax = Float.parseFloat(activeMaxString);
								} catch (NumberFormatException e) {
									LogUtils.logError("min|max parse error for input: " + activeBoundaryString);
								}
							}
						}

						FyiPropertyData data = new FyiPropertyData(propType, min, max, step, precision, activeMin, activeMax);
						properties.put(propTypeCode, data);
					} else {
						LogUtils.logError("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + boundaryString);
						continue;
					}
				}
			}
		}

		public boolean isAvailable() {
			return supported;
		}

		public FyiPropertyData getProperty(String propCode) {
			return (FyiPropertyData) properties.get(propCode);
		}

		public boolean isOn() {
			return on;
		}
		
		public void setOn(boolean on) {
			this.on = on;
		}

		public String getName() {
			return name;
		}

		/**
		 * Scans the property entries in order and returns the value of the first key whose code
		 * matches, or null if none does.
		 */
		public static FyiConfigValue findConfiguration(FyiConfiguration activeTypeConfig, String propTypeCode) {
			for (Object o : activeTypeConfig.getProperties().entrySet()) {
				final Map.Entry entry = (Map.Entry) o;
				FyiPropertyKey propType = (FyiPropertyKey) entry.getKey();
				if (propType.getCode().equals(propTypeCode)) {
					return (FyiConfigValue) entry.getValue();
				}
			}
			return null;
		}

		public FyiConfiguration buildActiveConfiguration() {
			LogUtils.logInfo(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + type.getCode() + ") m_isOn=" + on);
			// Type comes from the default configuration, while enabled and on come from the
			// section's current fields.
			FyiConfiguration result = new FyiConfiguration(type, enabled);

			result.setOn(on);

			Map props = result.getProperties();

			// Produces one value for each parsed property, keyed by its FyiPropertyKey object
			// rather than its code.
			for (Object o : properties.values()) {
				FyiPropertyData prop = (FyiPropertyData) o;
				props.put(prop.getType(), prop.buildActiveConfiguration());
			}

			return result;
		}
	}

	public static class FyiPropertyData {
		public final FyiPropertyKey type;
		public final float minBound;
		public final float maxBound;
		public final float step;
		public final int precision;
		public float currentMin;
		public float currentMax;

		public FyiPropertyData(FyiPropertyKey type, float minBound, float maxBound, float step, int precision, float currentMin, float currentMax) {
			this.type = type;
			this.minBound = minBound;
			this.maxBound = maxBound;
			this.step = step;
			this.precision = precision;
			this.currentMin = currentMin;
			this.currentMax = currentMax;
		}

		public float getMinBound() {
			return minBound;
		}

		public float getMaxBound() {
			return maxBound;
		}

		public float getStep() {
			return step;
		}

		public float getCurrentMin() {
			return currentMin;
		}

		public float getCurrentMax() {
			return currentMax;
		}

		public void setCurrentMin(float currentMin) {
			this.currentMin = currentMin;
		}

		public void setCurrentMax(float currentMax) {
			this.currentMax = currentMax;
		}

		public int getPrecision() {
			return precision;
		}

		public FyiPropertyKey getType() {
			return type;
		}

		public FyiConfigValue buildActiveConfiguration() {
			LogUtils.logInfo("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + type.getCode() + ") min=" + currentMin + "; max=" + currentMax);
			// Only the current range is saved; the bounds, step and precision are not.
			return new FyiConfigValue(currentMin, currentMax);
		}

	}
}
