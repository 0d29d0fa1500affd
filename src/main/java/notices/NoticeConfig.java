package notices;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which notices the user has already seen this session (by notice id). */
public class NoticeConfig {

    private final Set<String> seen = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public boolean isSeen(String noticeId) {
        return noticeId != null && seen.contains(noticeId);
    }

    public void markSeen(String noticeId) {
        if (noticeId != null) {
            seen.add(noticeId);
        }
    }
}
