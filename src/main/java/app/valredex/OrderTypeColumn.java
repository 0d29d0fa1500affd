/*
 * Text order-table column showing an order's subtype. When the subtype is empty it shows the order
 * type instead, using the OrderTypeToken display name when that code is known.
 */
package app.valredex;

import fields.FieldIds;

import cylerel.app.R;

import orderlist.LiveOrderRow;
import orderlist.OrderFieldBase;

import orders.OrderTypeToken;

import strings.ResourceStrings;

import style.ColumnStyle;

import util.StringUtils;

/**
 * Order type column.
 */
public class OrderTypeColumn extends OrderFieldBase {
    public final static int columnWeight = ResourceStrings.getInteger(R.integer.orders_type_column_weight);

    public OrderTypeColumn() {
        super("o.ty", columnWeight, 5, ResourceStrings.getString(R.string.ORDER_TYPE_2));
        setStyle(ColumnStyle.TEXT);
    }

    @Override
    public String shortTitle() {return ResourceStrings.getString(R.string.TYPE); }

    @Override
    public Integer[] fieldIds() {
        return new Integer[] {
                FieldIds.ORDER_TYPE_DESCRIPTION
        };
    }

    @Override
    public String formatValue(LiveOrderRow r) {
        // Reads the order record without a null check, so the row must have one.
        String orderType = r.orderRecord().getOrderSubtype();
        // Example: a non-empty subtype is returned as is. With an empty subtype, a known type code
        // gives its token's display name and an unknown code gives the raw type string.
        if (!StringUtils.isNotEmpty(orderType)) {
            orderType = r.orderRecord().getOrderType();
            final OrderTypeToken orderTypeToken = OrderTypeToken.findByCode(orderType);
            if (!OrderTypeToken.isEmpty(orderTypeToken)) {
                return orderTypeToken.getDisplayName();
            }
        }
        return orderType;
    }
}
