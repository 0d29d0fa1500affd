package app.intro;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * List of intro descriptors for the application.
 */
public class IntroList extends IntroDescriptorList {

    /**
     * Shared by all instances. The TreeSet keeps ids in natural string order.
     */
    public static final Set<String> sortedIds = new TreeSet<String>();

    public IntroList() {
        Iterator iterator = iterator();
        // a new list holds no entries; any entry is rejected
        if (iterator.hasNext()) {
            Objects.requireNonNull(iterator.next());
            throw null;
        }
    }
}
