/*
 * Contract for column entries that report a column type id, together with the enum of the two
 * types and their fixed ids.
 */
package cylerel.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface TradePageCounterColumn {
    int getColumnId();

    enum Type {
        TradePageCounter(0),
        Separator(1);

        /**
         * Built once, when the class loads, from values() in declaration order.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        Type(final int id) {
            this.id = id;
        }

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }

        /**
         * TradePageCounter maps to 0 and Separator to 1.
         */
        public final int getId() {
            return id;
        }
    }
}
