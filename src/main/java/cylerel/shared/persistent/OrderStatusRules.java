package cylerel.shared.persistent;

public abstract class OrderStatusRules {
}
