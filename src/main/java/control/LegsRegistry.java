package control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The legs of the open order read last (OpenOrderInfo registers its split legs list).
 */
public final class LegsRegistry {
    private static volatile List s_legs = Collections.emptyList();

    private LegsRegistry() {
    }

    public static void register(List legs) {
        s_legs = legs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(legs));
    }
}
