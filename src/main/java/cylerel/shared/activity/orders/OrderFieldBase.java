package cylerel.shared.activity.orders;

import messages.BaseRequest;

public abstract class OrderFieldBase extends BaseRequest {

    public OrderFieldBase() {
        // Every subclass passes the fixed "ap" to BaseRequest.
        super("ap");
    }


}
