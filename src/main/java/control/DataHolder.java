package control;

/** A holder of data Control hands out; getUnusedHolder has none (null). */
public interface DataHolder {
}
