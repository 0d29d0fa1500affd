/*
 * Immutable member of an order group: key, contract, order data, optional order details and
 * whether it is the parent. newParent leaves the order null, while newChild marks the member as
 * not the parent. Value equality over all five fields lets maps of members be compared, as the OCA
 * group's saved-state check does.
 */
package orders;

import cylerel.shared.activity.orders.OrderDataParcelable;

import java.util.Objects;

import contractdetails.ContractDetailsData;

public class OrderGroupMember {
    public final String key;
    public final ContractDetailsData contract;
    public final OrderDataParcelable orderData;
    public final OrderDetails order;
    public final boolean parent;

    public OrderGroupMember(String key, ContractDetailsData contract, OrderDataParcelable orderData, OrderDetails order, boolean parent) {
        this.key = key;
        this.contract = contract;
        this.orderData = orderData;
        this.order = order;
        this.parent = parent;
    }

    /**
     * Children always carry their own OrderDetails.
     */
    public static OrderGroupMember newChild(String key, ContractDetailsData contract, OrderDataParcelable orderData, OrderDetails order) {
        return new OrderGroupMember(key, contract, orderData, order, false);
    }

    public static OrderGroupMember newParent(String key, ContractDetailsData contract, OrderDataParcelable orderData) {
        return new OrderGroupMember(key, contract, orderData, null, true);
    }


    public ContractDetailsData getContract() {
        return contract;
    }

    public OrderDetails getOrder() {
        return order;
    }

    public boolean isParent() {
        return parent;
    }

    /**
     * Compares all five fields null-safely. Because the classes are compared exactly, an instance
     * of a subclass never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderGroupMember that = (OrderGroupMember) o;

        return parent == that.parent &&
                Objects.equals(key, that.key) &&
                Objects.equals(contract, that.contract) &&
                Objects.equals(orderData, that.orderData) &&
                Objects.equals(order, that.order);
    }

    public String getKey() {
        return key;
    }

    public OrderDataParcelable getOrderData() {
        return orderData;
    }

    /**
     * Hashes the same five fields that equals compares, so equal members hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key, contract, orderData, order, parent);
    }
}
