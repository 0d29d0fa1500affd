package state;

import control.SettingsStore;

/** The app's settings store (one per SsoAuthBridge). */
public class SettingsStoreImpl extends SettingsStore {
}
