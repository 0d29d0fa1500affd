package flags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A set of flag values a request sends in one field, comma-separated in the order they were given
 * (toValue). A request leaves the field out when the set is missing or empty (isSet).
 */
public class FlagSet {
    private final Set<String> m_values = new LinkedHashSet<>();

    protected FlagSet(Collection<?> values) {
        if (values != null) {
            for (Object v : values) {
                if (v != null && v.toString().length() > 0) {
                    m_values.add(v.toString());
                }
            }
        }
    }

    public static FlagSet of(Collection<?> values) {
        return new FlagSet(values);
    }

    public static FlagSet of(String... values) {
        return new FlagSet(values != null ? Arrays.asList(values) : Collections.emptyList());
    }

    public static boolean isSet(FlagSet flags) {
        return flags != null && !flags.m_values.isEmpty();
    }

    /** The flags as the request field writes them: "a,b,c"; empty for no flags. */
    public static String toValue(FlagSet flags) {
        return flags == null ? "" : String.join(",", flags.m_values);
    }

    public List<String> values() {
        return new ArrayList<>(m_values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlagSet && o.getClass() == getClass() && m_values.equals(((FlagSet) o).m_values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), m_values);
    }

    @Override
    public String toString() {
        return toValue(this);
    }
}
