package utils;

/** An ordering of two items: negative, zero or positive as a sorts before, with or after b. */
public interface Comparison {

    int compare(Object a, Object b);
}
