/*
 * Keeps market-data field ids in a LinkedHashSet, so duplicates collapse and iteration follows
 * first insertion. The constructors and add methods merge ids from arrays, collections, other sets
 * or FieldIds constant names, and toMask and fromMask convert to and from the hex bitmask that
 * requests carry. Mutators return this, so calls can chain.
 */
package fields;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered set of market-data field ids (FieldIds). A request sends it as a mask: bit i set
 * for field id i, written in hex (toMask / fromMask).
 */
public class FieldSet implements Iterable<Integer> {

    public static final FieldSet EMPTY = new FieldSet();

    /**
     * This is the one store behind every view: getIds, flags, fieldIds and iterator hand out this
     * live set, so changes made through them change this FieldSet.
     */
    private final LinkedHashSet<Integer> ids = new LinkedHashSet<>();

    public FieldSet(Integer... ids) {
        if (ids != null) {
            this.ids.addAll(Arrays.asList(ids));
        }
    }

    public FieldSet(FieldSet... sets) {
        // Null sets among the arguments are skipped. When a later set repeats an id, the id keeps
        // the position it got from the earlier set.
        for (FieldSet s : sets) {
            if (s != null) {
                ids.addAll(s.ids);
            }
        }
    }

    /** The base set, then the fields named (FieldIds constant names) that are not in it; unknown names are skipped. */
    public FieldSet(FieldSet base, List<String> names) {
        // The base goes through the varargs constructor above, so a null base just gives an empty
        // starting set.
        this(base);
        if (names != null) {
            for (String name : names) {
                try {
                    // getField finds only public fields. A null name raises NullPointerException
                    // here, which the catch skips.
                    java.lang.reflect.Field f = FieldIds.class.getField(name);
                    // Only primitive int constants count; an Integer or String constant of that
                    // name is ignored.
                    if (f.getType() == int.class) {
                        // getInt(null) reads a static field. A non-static int field throws
                        // NullPointerException here, and the catch swallows that too.
                        ids.add(f.getInt(null));
                    }
                } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
                    // not a field id constant
                }
            }
        }
    }

    public FieldSet(Collection<Integer> ids) {
        if (ids != null) {
            this.ids.addAll(ids);
        }
    }

    public FieldSet() {
    }

    /**
     * Lets callers treat a missing set as EMPTY without a null check.
     */
    public static FieldSet of(FieldSet s) {
        return s == null ? EMPTY : s;
    }

    public FieldSet add(int id) {
        ids.add(id);
        return this;
    }

    public FieldSet add(Integer... more) {
        ids.addAll(Arrays.asList(more));
        return this;
    }

    public FieldSet addAll(Collection<Integer> more) {
        if (more != null) {
            ids.addAll(more);
        }
        return this;
    }

    /** As addAll(more): the ids of another set join this one. */
    public FieldSet addFields(FieldSet more) {
        return addAll(more);
    }

    public FieldSet addAll(FieldSet more) {
        if (more != null) {
            ids.addAll(more.ids);
        }
        return this;
    }

    public FieldSet addAll(Integer[] more) {
        if (more != null) {
            ids.addAll(Arrays.asList(more));
        }
        return this;
    }

    public FieldSet removeAll(FieldSet other) {
        if (other != null) {
            ids.removeAll(other.ids);
        }
        return this;
    }

    public boolean remove(Integer id) {
        return ids.remove(id);
    }

    public boolean contains(Integer id) {
        return ids.contains(id);
    }

    public void clear() {
        ids.clear();
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public int size() {
        return ids.size();
    }

    /** The ids in insertion order. */
    public List<Integer> getFieldList() {
        // The list is a copy, so changing it leaves this set untouched.
        return new ArrayList<>(ids);
    }

    public Set<Integer> getIds() {
        return ids;
    }

    public Set<Integer> flags() {
        return ids;
    }

    public Set<Integer> fieldIds() {
        return ids;
    }

    @Override
    public Iterator<Integer> iterator() {
        return ids.iterator();
    }

    /** Hex mask with bit i set for each id i. */
    public String toMask() {
        // Example: ids {5, 0, 3} set bits 5, 0 and 3, giving binary 101001, which prints as "29".
        // A negative id makes setBit throw ArithmeticException.
        BigInteger mask = BigInteger.ZERO;
        for (Integer id : ids) {
            mask = mask.setBit(id);
        }
        // The result is lowercase hex with no leading zeros; an empty set gives "0".
        return mask.toString(16);
    }

    public static FieldSet fromMask(String hex) {
        FieldSet s = new FieldSet();
        if (hex == null || hex.isEmpty()) {
            return s;
        }
        // Text that is not valid hex throws NumberFormatException here.
        BigInteger mask = new BigInteger(hex, 16);
        // bitLength bounds the scan at the highest set bit, so "29" yields 0, 3 and 5 in ascending
        // order, whatever order the original set was built in.
        for (int i = 0; i < mask.bitLength(); i++) {
            if (mask.testBit(i)) {
                s.ids.add(i);
            }
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        // LinkedHashSet equality follows the Set contract and ignores order, so sets with the same
        // ids in different orders are equal, in line with hashCode.
        return o instanceof FieldSet && ((FieldSet) o).ids.equals(ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }

    @Override
    public String toString() {
        return ids.toString();
    }
}
