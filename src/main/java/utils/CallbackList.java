/*
 * A copy-on-write list whose forEachItem hands each element to a visitor. Iteration walks a
 * snapshot, so visitors may add or remove items without disturbing the current pass.
 */
package utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackList extends CopyOnWriteArrayList {

    public void forEachItem(ItemVisitor visitor) {
        Iterator it = iterator();
        while(it.hasNext()) {
            Object next = it.next();
            visitor.visit(next);
        }
    }

    public static interface ItemVisitor {
        public void visit(Object o);
    }
}
