package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The upgrade kinds a login reply can announce: "n" a normal upgrade (offered at most daily),
 * "f" a forced upgrade (the upgrade dialog), "sn" a silent notice (login continues at once).
 */
public final class UpgradeTypes {
    public static final String NORMAL = "n";
    public static final String FORCED = "f";

    /** The kinds that send the user to the upgrade link, so the link is kept. */
    public static final Set<String> WITH_URL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NORMAL, FORCED)));

    private UpgradeTypes() {
    }
}
