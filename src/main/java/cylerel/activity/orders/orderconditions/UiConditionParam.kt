package cylerel.activity.orders.orderconditions

/** The editable form of a condition's parameters (OrderConditionType and the subscription name it so). */
typealias UiConditionParam = UIOrderConditionParam
