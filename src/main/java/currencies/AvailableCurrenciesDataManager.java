package currencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import control.Control;
import handlers.BaseHandler;
import messages.AccountMessage;
import messages.BaseRequest;

/**
 * The currencies the selected account can hold and convert between, and its base currency, asked
 * from the server once per session ("cur", reply JSON_DATA {"baseCurrency", "currencies": [...]})
 * and kept until logout (clear). Callers wait for them with a callback, told on the main thread
 * (they show sheets and messages).
 */
public final class AvailableCurrenciesDataManager {
    public static final AvailableCurrenciesDataManager instance = new AvailableCurrenciesDataManager();
    public static final AvailableCurrenciesDataManager INSTANCE = instance;

    /** Message type of the currencies request. */
    public static final String REQUEST_TYPE = "cur";

    /**
     * Hears the currencies once known (onSuccess, also onResult and showConvertDialog for the
     * callers that wait for the base currency before showing a dialog) or why they are not
     * (onError, then onFailure).
     */
    public interface AvailableCurrencyCallback<T> {
        default void onSuccess(List<T> currencies) {
            onResult(currencies);
            showConvertDialog(currencies);
        }

        default void onResult(Object result) {
        }

        default void showConvertDialog(List data) {
        }

        default void onError(String message) {
            onFailure(message);
        }

        default void onFailure(String reason) {
        }
    }

    private final CopyOnWriteArrayList<AvailableCurrencyCallback> m_callbacks = new CopyOnWriteArrayList<>();
    private volatile List<String> m_currencies;
    private volatile String m_baseCurrency;
    private volatile boolean m_requested;

    private AvailableCurrenciesDataManager() {
    }

    public static AvailableCurrenciesDataManager getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return m_currencies != null;
    }

    /** The base currency, or null before the currencies arrived. */
    public String baseCurrency() {
        return m_baseCurrency;
    }

    /** Same as {@link #baseCurrency()}. */
    public String getCurrency() {
        return m_baseCurrency;
    }

    public static String getBaseCurrency() {
        return instance.m_baseCurrency;
    }

    /** Calls back with the currencies (at once when known), asking the server when needed. */
    public void requestCurrencies(AvailableCurrencyCallback callback) {
        addCallback(callback);
    }

    public void addCallback(AvailableCurrencyCallback callback) {
        List<String> known = m_currencies;
        if (known != null) {
            if (callback != null) {
                callback.onSuccess(known);
            }
            return;
        }
        if (callback != null) {
            m_callbacks.addIfAbsent(callback);
        }
        request();
    }

    /** Calls back once the base currency is known. */
    public static void fetchBaseCurrency(AvailableCurrencyCallback callback) {
        instance.addCallback(callback);
    }

    public static void subscribeBaseCurrency(AvailableCurrencyCallback callback) {
        instance.addCallback(callback);
    }

    /** Forgets the currencies (logout); waiting callbacks hear an error. */
    public void clear() {
        m_currencies = null;
        m_baseCurrency = null;
        m_requested = false;
        fail("cleared");
    }

    private synchronized void request() {
        if (m_requested) {
            return;
        }
        m_requested = true;
        BaseRequest currenciesRequest = new BaseRequest(REQUEST_TYPE);
        // the request id the reply is routed back by
        currenciesRequest.initialize();
        Control.getInstance().sendMessage(currenciesRequest, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> onResponse(response, msg));
                    return;
                }
                List<String> currencies = new ArrayList<>();
                JSONArray list = response.optJSONArray("currencies");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        currencies.add(list.optString(i));
                    }
                }
                m_baseCurrency = response.optString("baseCurrency", null);
                m_currencies = Collections.unmodifiableList(currencies);
                for (AvailableCurrencyCallback callback : m_callbacks) {
                    m_callbacks.remove(callback);
                    callback.onSuccess(m_currencies);
                }
            }

            @Override
            public void onError(String error) {
                m_requested = false;
                fail(error);
            }
        });
    }

    private void fail(String error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> fail(error));
            return;
        }
        for (AvailableCurrencyCallback callback : m_callbacks) {
            m_callbacks.remove(callback);
            callback.onError(error);
        }
    }
}
