package utils;

import java.util.ArrayList;
import java.util.Collection;

import conid.ConidKey;

/** The contracts of a quotes page, in display order. */
public class ConidList extends ArrayList<ConidKey> {

    public ConidList() {
    }

    public ConidList(Collection<? extends ConidKey> keys) {
        super(keys);
    }
}
