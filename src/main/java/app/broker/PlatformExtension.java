package app.broker;

/** Extra platform services a build adds; the platform bridge hands it out. Callers use no members yet. */
public interface PlatformExtension {
}
