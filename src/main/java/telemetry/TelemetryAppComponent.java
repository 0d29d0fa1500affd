package telemetry;

/**
 * The part of the app a screen belongs to, as its telemetry events name it. Empty stands for a
 * screen that reports to no component.
 */
public class TelemetryAppComponent {

    public static final TelemetryAppComponent Empty = new TelemetryAppComponent("");

    public final String name;

    public TelemetryAppComponent(String name) {
        this.name = name == null ? "" : name;
    }

    public String name() {
        return name;
    }

    public boolean isEmpty() {
        return name.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
