package orderinfo;

import fields.FieldSet;

/**
 * The order info fields a rules request asks for (PlaceOrderRequest's ORDER_INFO), written as the
 * hex field mask that field sets travel as (bit i set for field id i), like MD_FIELDS.
 */
public final class OrderInfoCodec {
    public final FieldSet fields;

    private OrderInfoCodec(FieldSet fields) {
        this.fields = fields;
    }

    public static OrderInfoCodec from(FieldSet fields) {
        return new OrderInfoCodec(fields != null ? fields : FieldSet.EMPTY);
    }

    public static String encode(OrderInfoCodec value) {
        return value == null ? null : value.fields.toMask();
    }
}
