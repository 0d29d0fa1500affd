/*
 * Holds the subscription to one order's data and forwards its events to the entry host and an
 * optional entry view. subscribe starts the stream at most once while the socket is connected,
 * first asking the host to refresh unless told to skip. unsubscribe lets it start again, and
 * attachListener replays the finish event when the order is already present.
 */
package cylerel.shared.activity.orders;

import control.Control;

import java.util.Map;

import orders.OrderDataListener;
import orders.OrderRulesResponse;
import orders.OrderSubscription;
import orders.OrderView;

import res.StringIds;
import strings.ResourceStrings;

public class OrderSubmitter {
    public final OrderSubscription orderRequest;
    public OrderEntryViewListener orderHost;
    /**
     * Guards against subscribing twice; reset by unsubscribe.
     */
    public boolean subscribed;

    public class OrderRequestCallback implements OrderDataListener {
        public OrderEntryView listener;

        public void setListener(OrderEntryView listener) {
            this.listener = listener;
        }

        @Override
        public void onError(String message) {
            if (orderHost != null) {
                if (listener != null) {
                    listener.orderRequestFailed(message);
                }
                orderHost.setMessageState(message);
            }
        }

        @Override
        public void onComplete() {
            String message = ResourceStrings.get(StringIds.order_request_failed);
            if (orderHost != null) {
                orderHost.setMessageState(message);
            }
            if (listener != null) {
                listener.orderRequestFailed(message);
            }
        }

        @Override
        public void onResult(Map data, Long transmitId, Long parentTransmitId, String group) {
            OrderSubmitter.this.orderHost.onPreviewResult(data, transmitId, parentTransmitId, group);
        }

        @Override
        public void onFinish() {
            orderHost.onClear();
            if (listener != null) {
                listener.updateMainOrderFromOrderData();
            }
        }
    }

    public OrderRequestCallback callback = new OrderRequestCallback();

    public OrderView createOrderData(OrderRulesResponse rules) {
        return new OrderView.OrderViewAdapter(orderRequest, rules);
    }

    public OrderSubscription getOrderRequest() {
        return orderRequest;
    }

    public void subscribe(boolean skipRefresh) {
        if (orderRequest != null && !subscribed && Control.getInstance().isSocketConnected()) {
            // With skipRefresh, the host is not asked to refresh before subscribing.
            if (!skipRefresh) {
                orderHost.onRefresh();
            }
            orderRequest.subscribe(callback);
            subscribed = true;
        }
    }

    public OrderSubmitter(OrderEntryViewListener host, Long orderId) {
        this.orderHost = host;
        this.orderRequest = Control.getInstance().createOrderIdObject(orderId);
    }

    public void unsubscribe() {
        if (orderRequest != null) {
            if (subscribed) {
                orderRequest.unsubscribe();
                subscribed = false;
            }
        }
    }

    public void attachListener(OrderEntryView listener) {
        callback.setListener(listener);
        // A view attached after the order arrived still gets the finish event at once.
        if (orderRequest != null && orderRequest.hasOrder()) {
            callback.onFinish();
        }
    }

    public void detachListener() {
        callback.setListener(null);
    }
}
