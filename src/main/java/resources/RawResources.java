package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the raw resource of that name (file resources lower-cased).
 */
public abstract class RawResources {
    /** A short beep for alerts. */
    public static final int alertSound = R.raw.alertsound;
}
