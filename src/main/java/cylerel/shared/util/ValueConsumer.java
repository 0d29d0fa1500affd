/*
 * Single-method callback that receives one value of type T.
 */
package cylerel.shared.util;

public interface ValueConsumer<T> {

    void accept(T value);

}
