/*
 * Holds one process-wide OCA group, reached through getInstance: a parent member, its children
 * keyed by member key in insertion order, and the group type. setParentOrder must come before
 * addChildOrder, which rejects children while no parent is set. saveState snapshots the children
 * and the type. isSavedStateUnchanged compares against that snapshot to detect edits, and
 * setParentOrder with the same parent key rolls the edits back.
 */
package orders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import util.StringUtils;

public class OcaGroupManager {
    public static OcaGroupManager instance;
    public OrderGroupMember parentOrder = null;
    public final LinkedHashMap childOrders = new LinkedHashMap();

    public OneCancelsAnotherGroupType groupType = defaultGroupType();

    /**
     * Created lazily on first call, without locking.
     */
    public static OcaGroupManager getInstance() {
        if (instance == null)
            instance = new OcaGroupManager();

        return instance;
    }

    /**
     * A child whose key is already present replaces the old member but keeps its position, because
     * LinkedHashMap keeps the first insertion order.
     */
    public void addChildOrder(OrderGroupMember childOrder) {
        if (parentOrder == null)
            throw new IllegalArgumentException("Can't add order if group is empty");

        if (childOrder.isParent())
            throw new IllegalArgumentException("Trying to add parent OCA order as a child");

        childOrders.put(childOrder.getKey(), childOrder);
    }

    @SuppressWarnings("unchecked")
    public List<OrderGroupMember> getChildOrders() {
        return new ArrayList<OrderGroupMember>(childOrders.values());
    }

    /**
     * Empties both the live and the saved children but keeps both group types; setParentOrder
     * resets those itself.
     */
    public void clear() {
        parentOrder = null;
        childOrders.clear();
        savedChildOrders.clear();
    }

    public final OneCancelsAnotherGroupType defaultGroupType() {
        return OneCancelsAnotherGroupType.CancelOnFillWBlock;
    }

    public OrderGroupMember getChildOrder(String childIdKey) {
        return (OrderGroupMember) childOrders.get(childIdKey);
    }

    public OneCancelsAnotherGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(OneCancelsAnotherGroupType groupType) {
        this.groupType = groupType;
    }

    /**
     * Both the type and the child map must match the snapshot. Map equality uses
     * OrderGroupMember.equals, so a replaced member with any differing field counts as a change.
     */
    public boolean isSavedStateUnchanged() {
        return savedGroupType == getGroupType() && savedChildOrders.equals(childOrders);
    }

    /**
     * Returns the parent first and then the children; the list is empty while no parent is set.
     */
    public List getAllOrders() {
        final ArrayList out = new ArrayList();
        if (parentOrder != null) {
            out.add(parentOrder);
            out.addAll(getChildOrders());
        }
        return out;
    }

    public OrderGroupMember getParentOrder() {
        return parentOrder;
    }

    public void removeChildOrder(final String tradeKey) {
        childOrders.remove(tradeKey);
    }

    // Save OCA group state
    public final LinkedHashMap savedChildOrders = new LinkedHashMap();
    public OneCancelsAnotherGroupType savedGroupType = defaultGroupType();

    public void saveState() {
        savedChildOrders.clear();
        savedChildOrders.putAll(childOrders);
        savedGroupType = groupType;
    }

    public List getChildOrderList() {
        return new ArrayList(childOrders.values());
    }

    /**
     * A parent with the current parent's key keeps the existing parent object and restores the
     * children and type from the last saveState. Any other parent, including the first one, clears
     * the group and resets both the current and the saved type to the default.
     */
    public void setParentOrder(OrderGroupMember orderGroupMember) {
        if (parentOrder != null && StringUtils.equalsStrings(orderGroupMember.getKey(), parentOrder.getKey())) {
            childOrders.clear();
            childOrders.putAll(savedChildOrders);
            groupType = savedGroupType;
            return;
        }
        else {
            clear();
            groupType = savedGroupType = defaultGroupType();
        }
        parentOrder = orderGroupMember;
    }
}
