package app.broker;

/**
 * Adds no methods of its own; it is an IntentFactory under its own type.
 */
public interface OrderCancelConfirmation extends IntentFactory { }
