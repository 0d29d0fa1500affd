package functional;

/**
 * Maps a value to another.
 */
public interface Mapper<T, R> {
    R apply(T value);
}
