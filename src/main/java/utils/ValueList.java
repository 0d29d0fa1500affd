package utils;

import java.util.ArrayList;
import java.util.Collection;

/** A list of values (order types, registered fields ...). */
public class ValueList<T> extends ArrayList<T> {

    public ValueList() {
    }

    public ValueList(Collection<? extends T> values) {
        super(values);
    }
}
