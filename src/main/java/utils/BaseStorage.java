package utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cylerel.shared.ui.table.FilterTextChangedEvent;
import fields.AccountFields;
import messages.BaseRequest;
import orders.OrderBatch;

/**
 * A store of records keyed by order id, filled from order batches: each order message of a batch
 * becomes a record (createOrder) under its id (getOrderId); then the listener gets the rows.
 */
public abstract class BaseStorage extends OrdersTable {

    protected final Map records = new LinkedHashMap();
    private FilterTextChangedEvent m_listener;
    private TaggedLogger m_logger;

    public abstract BaseDataRecord createOrder(BaseRequest message);

    public abstract Long getOrderId(BaseRequest message);

    public abstract void cancelOrders(Object orderId);

    public abstract List getRequiredTypes();

    public abstract String getName();

    public TaggedLogger logger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(getName());
        }
        return m_logger;
    }

    /** The listener of loaded rows; null resets it. */
    public void setListener(FilterTextChangedEvent listener) {
        m_listener = listener;
    }

    /**
     * Stores every order of the batch (a later message for the same id replaces the record; one no longer live drops it), then
     * hands the rows to the listener. A detailed batch is a full snapshot, so the rows are flushed.
     */
    public void onOrdersReceived(OrderBatch batch) {
        List rows = new ArrayList();
        synchronized (records) {
            if (batch.isDetailed()) {
                records.clear();
            }
            for (Object o : batch.getOrders()) {
                BaseRequest message = (BaseRequest) o;
                Long id = getOrderId(message);
                BaseDataRecord record = createOrder(message);
                if (id != null && Boolean.FALSE.equals(AccountFields.LIVE.getBoolean(message))) {
                    // no longer live in this list (an order of a working-orders list that was cancelled or filled): it is
                    // gone, and its id goes to the listener, which finds no record and removes its row
                    records.remove(id);
                    rows.add(id);
                } else if (id != null && record != null) {
                    records.put(id, record);
                }
            }
            // the listener's rows are the gone and the kept orders' ids (AbstractOrdersLogic looks each up with findIndex/toRecord); a filter reads the order's message (PostTradeExperienceSubscription.accountFilter casts to BaseRequest)
            for (Object e : records.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (getFilter() == null || getFilter().accept(((BaseDataRecord) entry.getValue()).source)) {
                    rows.add(entry.getKey());
                }
            }
        }
        FilterTextChangedEvent listener = m_listener;
        if (listener != null) {
            listener.onLoaded(rows, batch.isDetailed());
        }
    }

    public BaseDataRecord getRecord(Long orderId) {
        synchronized (records) {
            return (BaseDataRecord) records.get(orderId);
        }
    }

    @Override
    public BaseDataRecord toRecord(Object item) {
        if (item instanceof BaseDataRecord) {
            return (BaseDataRecord) item;
        }
        if (item instanceof BaseRequest) {
            return getRecord(getOrderId((BaseRequest) item));
        }
        return item instanceof Long ? getRecord((Long) item) : null;
    }

    @Override
    public Map getRecordMap() {
        return records;
    }

    public void clear() {
        synchronized (records) {
            records.clear();
        }
    }
}
