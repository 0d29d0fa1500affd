/*
 * Wraps one optional value. Every factory goes through ofNullable, so a null value always yields
 * the single shared EMPTY and no other instance holds null. The consumer-style methods all
 * delegate to ifPresent, and map and filter return the shared empty instance when nothing is left.
 */
package utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A value that may be absent (as java.util.Optional, which this app's API level could not use),
 * also the result of a back press: empty means "not handled, do the default".
 */
public final class BackPressResult<T> {

    /**
     * One instance for every type argument, since it holds no value.
     */
    private static final BackPressResult<?> EMPTY = new BackPressResult<>(null);

    private final T m_value;

    private BackPressResult(T value) {
        m_value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> BackPressResult<T> empty() {
        // The cast cannot fail at use because EMPTY holds no value of any type.
        return (BackPressResult<T>) EMPTY;
    }

    /** The back press was not handled: the default action runs. */
    public static <T> BackPressResult<T> defaultResult() {
        return empty();
    }

    public static <T> BackPressResult<T> of(T value) {
        // A null value gives the empty result here rather than an exception.
        return ofNullable(value);
    }

    public static <T> BackPressResult<T> ofNullable(T value) {
        return value == null ? empty() : new BackPressResult<>(value);
    }

    public static <T> BackPressResult<T> fromAccount(T account) {
        return ofNullable(account);
    }

    public static <T> BackPressResult<T> fromCallback(T callback) {
        return ofNullable(callback);
    }

    /** The text of the value, null for none or empty text. */
    public static String toNullableText(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // For example "" gives null, while "0" gives "0".
        return text.isEmpty() ? null : text;
    }

    public boolean isPresent() {
        return m_value != null;
    }

    public boolean isEmpty() {
        return m_value == null;
    }

    public T get() {
        if (m_value == null) {
            throw new NoSuchElementException("No value present");
        }
        return m_value;
    }

    public T orElse(T other) {
        return m_value != null ? m_value : other;
    }

    public void ifPresent(Consumer<? super T> action) {
        if (m_value != null) {
            action.accept(m_value);
        }
    }

    public void apply(Consumer<? super T> action) {
        ifPresent(action);
    }

    public void consume(Consumer<? super T> action) {
        ifPresent(action);
    }

    public void onInstanceReady(Consumer<? super T> action) {
        ifPresent(action);
    }

    public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {
        if (m_value != null) {
            action.accept(m_value);
        } else {
            emptyAction.run();
        }
    }

    public <R> BackPressResult<R> map(Function<? super T, ? extends R> mapper) {
        // A mapper that returns null also yields empty; mapping "abc" with a length function gives
        // a result holding 3.
        return m_value == null ? empty() : ofNullable(mapper.apply(m_value));
    }

    public BackPressResult<T> filter(Predicate<? super T> predicate) {
        // An accepted value returns this same instance, not a copy.
        return m_value != null && predicate.test(m_value) ? this : empty();
    }

    @Override
    public boolean equals(Object o) {
        // Any two empties are equal, as are two results holding equal values.
        return o instanceof BackPressResult && Objects.equals(m_value, ((BackPressResult<?>) o).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_value);
    }

    @Override
    public String toString() {
        return m_value == null ? "BackPressResult.empty" : "BackPressResult[" + m_value + "]";
    }
}
