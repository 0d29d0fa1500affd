package app.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.StringUtils;

/**
 * The group a contract search summary is listed in, by its code: PRIMARY (the underlying's own
 * listing), UNCATEGORIZED, or a combo's group, which is its set of legs: fromLegs("2/-1;1/1")
 * equals fromLegs("1/1;2/-1") (same legs in any order).
 */
public final class ContractGroup {
    public static final ContractGroup PRIMARY = new ContractGroup("PRIMARY");
    public static final ContractGroup UNCATEGORIZED = new ContractGroup("UNCATEGORIZED");

    private final String m_code;

    private ContractGroup(String code) {
        m_code = code;
    }

    /** The group of a combo with these legs ("conid/ratio;conid/ratio"); no legs: UNCATEGORIZED. */
    public static ContractGroup fromLegs(String comboLegs) {
        if (StringUtils.isEmpty(comboLegs)) {
            return UNCATEGORIZED;
        }
        List<String> legs = new ArrayList<>();
        for (String leg : comboLegs.split(";")) {
            String trimmed = leg.trim();
            if (!trimmed.isEmpty()) {
                legs.add(trimmed);
            }
        }
        Collections.sort(legs);
        return legs.isEmpty() ? UNCATEGORIZED : new ContractGroup(String.join(";", legs));
    }

    public String code() {
        return m_code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContractGroup && m_code.equals(((ContractGroup) o).m_code);
    }

    @Override
    public int hashCode() {
        return m_code.hashCode();
    }

    @Override
    public String toString() {
        return m_code;
    }
}
