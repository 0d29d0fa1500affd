package pending;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Requests of the session that wait for an answer (by request id), dropped on reset. */
public class PendingState {

    private final Map<String, Long> pending = new ConcurrentHashMap<>();

    public void add(String requestId) {
        if (requestId != null) {
            pending.put(requestId, System.currentTimeMillis());
        }
    }

    public boolean remove(String requestId) {
        return requestId != null && pending.remove(requestId) != null;
    }

    public boolean isPending(String requestId) {
        return requestId != null && pending.containsKey(requestId);
    }

    public void reset() {
        pending.clear();
    }
}
