package cylerel.shared.persistent;

import java.util.EnumMap;
import java.util.Map;

import codec.Decodable;
import codec.Encodable;

/**
 * The shown-state of every feature introduction (one for the app), saved by the shared storage
 * under "feature_intro" as the names of the shown introductions separated by ','.
 */
public final class FeatureIntroStorage implements Encodable, Decodable {

    private static final FeatureIntroStorage INSTANCE = new FeatureIntroStorage();

    private final Map<FeatureIntro, FeatureIntro.State> m_states = new EnumMap<>(FeatureIntro.class);

    private FeatureIntroStorage() {
    }

    public static FeatureIntroStorage getInstance() {
        return INSTANCE;
    }

    public synchronized FeatureIntro.State stateOf(FeatureIntro intro) {
        FeatureIntro.State state = m_states.get(intro);
        if (state == null) {
            state = new FeatureIntro.State();
            m_states.put(intro, state);
        }
        return state;
    }

    @Override
    public synchronized String encode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<FeatureIntro, FeatureIntro.State> e : m_states.entrySet()) {
            if (e.getValue().isShown()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(e.getKey().name());
            }
        }
        return sb.toString();
    }

    /** Marks the named introductions shown, the others not; unknown names are ignored. */
    @Override
    public synchronized void decode(String encoded) {
        for (FeatureIntro.State s : m_states.values()) {
            s.setShown(false);
        }
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String name : encoded.split(",")) {
            try {
                stateOf(FeatureIntro.valueOf(name.trim())).setShown(true);
            } catch (IllegalArgumentException e) {
                // an introduction this version does not have
            }
        }
    }
}
