package control;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The order warning ids the server has sent in this session (OrderSubmitMessage records each one
 * as it copies the warnings of a reply).
 */
public final class WarningRegistry {
    private static final Set<String> s_ids = Collections.synchronizedSet(new LinkedHashSet<>());

    private WarningRegistry() {
    }

    public static void register(String warningId) {
        if (warningId != null) {
            s_ids.add(warningId);
        }
    }
}
