package cylerel.shared.intro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import functional.Mapper;

/**
 * The intro (onboarding) pages of the current user: their descriptors, and the keys of pages the
 * user asked not to see again (suppress).
 */
public class IntroManager {

    private final List<Object> descriptors = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> suppressed = ConcurrentHashMap.newKeySet();

    /** The intro pages belong to the logged-in user: there is none without the user's storage. */
    public IntroManager() throws cylerel.shared.persistent.UserPersistentStorage.NoUserPersistentStorageException {
        cylerel.shared.persistent.UserPersistentStorage.requireSettings();
    }

    public List<Object> getDescriptors() {
        synchronized (descriptors) {
            return new ArrayList<>(descriptors);
        }
    }

    /** Replaces each descriptor by what the mapper makes of it. */
    public void updateDescriptors(Mapper mapper) {
        synchronized (descriptors) {
            for (int i = 0; i < descriptors.size(); i++) {
                descriptors.set(i, mapper.apply(descriptors.get(i)));
            }
        }
    }

    /** The page with that key is not shown again. */
    public void suppress(String key) {
        if (key != null) {
            suppressed.add(key);
        }
    }

    public boolean isSuppressed(String key) {
        return key != null && suppressed.contains(key);
    }
}
