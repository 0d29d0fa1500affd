package la;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a screen for the navigation trail: the activity class a description stands for
 * (DEFAULT stands for none). The trail is
 * kept from initialize (after log in) until reset (back at the welcome screen).
 */
public class ActivityDescription {
    public static final ActivityDescription DEFAULT = new ActivityDescription(null);

    private static final List<ActivityDescription> s_trail = new ArrayList<>();
    private static boolean s_tracking;

    public final Class<?> activityClass;

    public ActivityDescription(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    /** Starts a fresh trail. */
    public static synchronized void initialize() {
        s_trail.clear();
        s_tracking = true;
    }

    /** Drops the trail and stops keeping one. */
    public static synchronized void reset() {
        s_trail.clear();
        s_tracking = false;
    }

    @Override
    public String toString() {
        return activityClass == null ? "default" : activityClass.getSimpleName();
    }
}
