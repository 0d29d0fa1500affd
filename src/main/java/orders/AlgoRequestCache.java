/*
 * Caches algorithm names per contract and algorithm parameter sets per string key, so repeated
 * requests are answered from memory. On a miss it sends a request through Control and receives the
 * reply in an OrderStatusListener. Each reply handler hands its work to BaseTwsPlatform.post, and
 * the posted task stores the value and then calls the caller's AlgoParamsCallback. Errors go to
 * the callback directly without posting. Both maps are shared, synchronized wrappers that clear()
 * empties together.
 */
package orders;

import app.contract.ConidExchange;
import control.Control;
import cylerel.shared.app.BaseTwsPlatform;
import util.StringUtils;
import utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlgoRequestCache {

    /**
     * The shared cache that getInstance returns; callers reach both maps through it.
     */
    public static AlgoRequestCache instance = new AlgoRequestCache();

    /**
     * Maps keys of the form "IBALGO_<algoDesc>_<strategy or exchange>" to AlgoConfig.Algo values.
     * Only single get and put calls are synchronized, so two concurrent misses on one key each
     * send a request, and the later reply overwrites the earlier one.
     */
    public final Map algoParams = Collections.synchronizedMap(new HashMap());
    /**
     * Keyed by ConidExchange, so hits depend on that type's equals and hashCode.
     */
    public final Map algoNamesByContract = Collections.synchronizedMap(new HashMap());

    public static AlgoRequestCache getInstance() {
        return instance;
    }

    /**
     * Queues clear() through the same post path that the reply handlers use to store results.
     */
    public void clearAsync() {
        BaseTwsPlatform.post(() -> clear());
    }

    public final void clear() {
        algoParams.clear();
        algoNamesByContract.clear();
    }

    /**
     * On a hit it calls onNames synchronously and returns null; otherwise it returns whatever
     * requestOrdersData returns. A cached collection that is empty counts as a miss, so an empty
     * list of names is requested again on every call.
     */
    public String requestAlgoNames(final ConidExchange contract, final AlgoParamsCallback callback) {

        final Collection names = (Collection)algoNamesByContract.get(contract);
        if (!LogUtils.isEmpty(names)) {
            callback.onNames(names);
            return null;
        }
        // Passes no algorithm list (null) and false for both flags, so the request covers the
        // whole name list for the contract.
        return Control.getInstance().requestOrdersData(contract, null, false, false, new OrderStatusListener() {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
            @Override
            public void onStatusUpdate(AlgoConfig config) {
                BaseTwsPlatform.post(()->cacheNames(contract, config, callback));
            }

            public final void cacheNames(final ConidExchange contract, final AlgoConfig config, final AlgoParamsCallback callback) {
                algoNamesByContract.put(contract, config.getAlgos());
                callback.onNames(config.getAlgos());
            }
        });
    }

    public void requestAlgoParams(final ConidExchange contract, final String strategyName, final String algoDesc, final AlgoParamsCallback callback) {

        // The strategy name wins over the exchange when it is non-empty. For example, algoDesc
        // "VWAP" with an empty strategy and exchange "SMART" gives the key "IBALGO_VWAP_SMART".
        final String paramsCacheKey = String.format("IBALGO_%s_%s", algoDesc, StringUtils.isNotEmpty(strategyName) ? strategyName : contract.getExchange());
        final AlgoConfig.Algo cachedParams = (AlgoConfig.Algo)algoParams.get(paramsCacheKey);
        // A null from the map counts as a miss. Because cacheParams stores whatever getAlgo
        // returns, an algorithm missing from the reply is requested again on the next call.
        if (cachedParams != null) {
            callback.onParams(cachedParams);
            return;
        }

        LogUtils.logInfo("AlgoConfigMgr.requestIbAlgoParameters for " + paramsCacheKey);

        // Asks only for algoDesc, wrapped in a mutable ArrayList, with the fourth flag set to
        // true, unlike the name request.
        Control.getInstance().requestOrdersData(contract, new ArrayList(Collections.singletonList(algoDesc)), false, true,  new OrderStatusListener() {
            @Override
            public void onError(String errMessage) {
                callback.onError(errMessage);
            }
            @Override
            public void onStatusUpdate(AlgoConfig config) {
                BaseTwsPlatform.post(()->cacheParams(config, algoDesc, paramsCacheKey, callback));
            }

            public final void cacheParams(final AlgoConfig config, final String algoDesc, final String paramsCacheKey, final AlgoParamsCallback callback) {
                final AlgoConfig.Algo algoParams = config.getAlgo(algoDesc);
                // The field is qualified with AlgoRequestCache.this because the local variable
                // algoParams shadows it.
                AlgoRequestCache.this.algoParams.put(paramsCacheKey, algoParams);
                callback.onParams(algoParams);
            }
        });

    }

    /**
     * requestAlgoNames uses onNames and onError, and requestAlgoParams uses onParams and onError,
     * so an implementor used for only one of them still has to supply all three methods.
     */
    public interface AlgoParamsCallback {
        void onParams(final AlgoConfig.Algo params);
        void onNames(final Collection names);
        void onError(String errMessage);
    }
}
