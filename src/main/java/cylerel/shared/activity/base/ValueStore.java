/*
 * Declares a store that resolves values for columns, subscribes and unsubscribes by key, looks
 * values up by string key, clears entries and exposes its own key.
 */
package cylerel.shared.activity.base;

import model.BaseColumnModel;

public interface ValueStore {
    Object resolve(BaseColumnModel column);

    void subscribe(Object key, Object name);

    void unsubscribe(Object key, boolean force);

    Object getValue(String key);

    void clear(Object key);

    Object getKey();
}
