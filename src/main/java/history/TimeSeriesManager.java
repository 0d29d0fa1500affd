package history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract.ConidExchange;
import chart.ChartType;
import chartdata.TimeSeriesKey;
import com.connection.connect.BaseMessage;
import commands.Command;
import control.PriceRules;
import handlers.BaseHandler;
import messages.AccountMessage;
import timeseries.TickSeries;

/**
 * Price histories for charts: one server request (35=HD, see HistoryRequest) per distinct key,
 * shared by every listener of that key. A snapshot answers once; a live history keeps updating
 * under its request id until its last listener leaves. Requests go out through the sender the
 * connection sets ({@link #setSender}); with none, listeners hear an error.
 */
public class TimeSeriesManager {

    /** Whether a history is a one-off snapshot or updates live. */
    public enum RequestStatus {
        SNAPSHOT,
        LIVE
    }

    /** Sends a request and registers the command that gets its replies; gives the request id. */
    public interface Sender {
        String send(BaseMessage message, Command command);
    }

    private static final TimeSeriesManager s_instance = new TimeSeriesManager();

    private final Map<TimeSeriesKey, Subscription> m_subscriptions = new LinkedHashMap<>();
    private volatile Sender m_sender;

    public static TimeSeriesManager getInstance() {
        return s_instance;
    }

    public void setSender(Sender sender) {
        m_sender = sender;
    }

    /**
     * True when this key is already asked for with the same number of bars, so its data will
     * come without a new request.
     */
    public synchronized boolean subscribeIfNeeded(TimeSeriesKey key, int size, SourceWidget source) {
        Subscription s = m_subscriptions.get(key);
        return s != null && s.size == size && !s.failed;
    }

    /** Adds a listener to a key; the key is asked for unless it is already. Known data is handed at once. */
    public void subscribe(TimeSeriesKey key, int size, SourceWidget source, TimeSeriesListener listener) {
        Subscription s;
        boolean send;
        synchronized (this) {
            s = m_subscriptions.get(key);
            send = s == null || s.size != size || s.failed;
            if (send) {
                List<TimeSeriesListener> previous = s == null ? new ArrayList<>() : s.listeners;
                if (s != null) {
                    cancel(s);
                }
                s = new Subscription(key, size, source);
                s.listeners.addAll(previous);
                m_subscriptions.put(key, s);
            }
            if (listener != null && !s.listeners.contains(listener)) {
                s.listeners.add(listener);
            }
        }
        if (send) {
            send(s);
        } else if (listener != null && s.data != null) {
            listener.onChartData(key, s.data);
        }
    }

    /** A one-off history of a contract over a period, e.g. for the small chart of a row. */
    public void request(ConidExchange conid, String period, String requestKey, SourceWidget source, TimeSeriesListener listener) {
        TimeSeriesKey key = new TimeSeriesKey(conid, requestKey, period, null, ChartType.LINE, null, null, null, false,
                requestKey, TimeSeriesPan.NONE);
        subscribe(key, 0, source, listener);
    }

    /** The listener hears no more; a key left without listeners is dropped. */
    public void unsubscribe(TimeSeriesListener listener) {
        List<Subscription> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Subscription> it = m_subscriptions.values().iterator();
            while (it.hasNext()) {
                Subscription s = it.next();
                s.listeners.remove(listener);
                if (s.listeners.isEmpty()) {
                    it.remove();
                    dropped.add(s);
                }
            }
        }
        for (Subscription s : dropped) {
            cancel(s);
        }
    }

    public void removeListener(TimeSeriesListener listener) {
        unsubscribe(listener);
    }

    /** Drops keys nobody listens to any more (after a reconnect or login). */
    public void cleanup() {
        List<Subscription> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Subscription> it = m_subscriptions.values().iterator();
            while (it.hasNext()) {
                Subscription s = it.next();
                if (s.listeners.isEmpty()) {
                    it.remove();
                    dropped.add(s);
                }
            }
        }
        for (Subscription s : dropped) {
            cancel(s);
        }
    }

    /** Asks again for every key that has listeners, forgetting what was received. */
    public void reset() {
        List<Subscription> resend = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : m_subscriptions.values()) {
                cancel(s);
                s.data = null;
                s.failed = false;
                resend.add(s);
            }
        }
        for (Subscription s : resend) {
            send(s);
        }
    }

    /** Forgets every key and listener (logout). */
    public synchronized void clear() {
        for (Subscription s : m_subscriptions.values()) {
            cancel(s);
        }
        m_subscriptions.clear();
    }

    private void send(Subscription s) {
        Sender sender = m_sender;
        String requestId = sender == null ? null : sender.send(HistoryRequest.create(s.key, s.size, s.source), new Handler(s));
        if (requestId == null) {
            fail(s, "Chart data request could not be sent");
        } else {
            synchronized (this) {
                s.requestId = requestId;
            }
        }
    }

    private void cancel(Subscription s) {
        Sender sender = m_sender;
        String requestId = s.requestId;
        if (sender != null && requestId != null && s.live) {
            s.requestId = null;
            sender.send(HistoryRequest.cancel(requestId), null);
        }
    }

    private void fail(Subscription s, String message) {
        List<TimeSeriesListener> listeners;
        synchronized (this) {
            s.failed = true;
            listeners = new ArrayList<>(s.listeners);
        }
        for (TimeSeriesListener l : listeners) {
            l.onTimeSeriesError(s.key, null, message);
        }
    }

    private void deliver(Subscription s, JSONObject reply) {
        TimeSeriesData data;
        try {
            boolean live = reply.optBoolean("live", false);
            data = new TimeSeriesData(s.key, TickSeries.fromJson(reply, PriceRules.getDefault()),
                    live ? RequestStatus.LIVE : RequestStatus.SNAPSHOT);
            s.live = live;
        } catch (JSONException e) {
            fail(s, "Bad chart data: " + e.getMessage());
            return;
        }
        List<TimeSeriesListener> listeners;
        synchronized (this) {
            if (m_subscriptions.get(s.key) != s) {
                cancel(s);
                return;
            }
            s.data = data;
            listeners = new ArrayList<>(s.listeners);
        }
        for (TimeSeriesListener l : listeners) {
            l.onChartData(s.key, data);
        }
    }

    private static final class Subscription {
        final TimeSeriesKey key;
        final int size;
        final SourceWidget source;
        final List<TimeSeriesListener> listeners = new CopyOnWriteArrayList<>();
        volatile String requestId;
        volatile boolean live;
        volatile boolean failed;
        volatile TimeSeriesData data;

        Subscription(TimeSeriesKey key, int size, SourceWidget source) {
            this.key = key;
            this.size = size;
            this.source = source;
        }
    }

    private final class Handler extends BaseHandler {
        private final Subscription m_subscription;

        Handler(Subscription subscription) {
            m_subscription = subscription;
        }

        @Override
        public void onResponse(JSONObject response, AccountMessage msg) {
            deliver(m_subscription, response);
        }

        @Override
        public void onError(String error) {
            fail(m_subscription, error);
        }

        @Override
        public boolean isFinished() {
            return !m_subscription.live;
        }
    }
}
