package cylerel.impact.contractdetails3.sections;

import java.util.List;

import contractdetails.ContractDetailsData;

import control.Record;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import orderlist.OrderHolder;

/**
 * The subscription of a contract details orders section: it holds the contract's live orders
 * model (made by the subclass) and loads the orders while subscribed.
 *
 * @param <T> the order rows of the model
 */
public abstract class ContractDetails3Section<T> extends StatefulSubscriptionActivity {
    private final OrderHolder m_orderHolder;

    public ContractDetails3Section(BaseSubscription.SubscriptionKey key, Record record, ContractDetailsData cdData) {
        super(key);
        m_orderHolder = createOrderHolder(record, null, cdData);
    }

    /** The orders model of the contract; rows are rows to start from (none on a new section). */
    public abstract OrderHolder createOrderHolder(Record record, List<T> rows, ContractDetailsData cdData);

    public OrderHolder getOrderHolder() {
        return m_orderHolder;
    }

    /** The orders model (getOrderHolder). */
    public OrderHolder ordersModel() {
        return m_orderHolder;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The isLoaded checks make start and stop safe to call repeatedly.
        if (!m_orderHolder.isLoaded()) {
            m_orderHolder.onStart();
        }
    }

    @Override
    public void onUnsubscribe() {
        if (m_orderHolder.isLoaded()) {
            m_orderHolder.onStop();
        }
        super.onUnsubscribe();
    }
}
