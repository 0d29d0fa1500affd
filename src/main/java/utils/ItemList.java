package utils;

import java.util.Vector;

/** Entries split out of a server message, in order. */
public class ItemList extends Vector<Object> {
}
