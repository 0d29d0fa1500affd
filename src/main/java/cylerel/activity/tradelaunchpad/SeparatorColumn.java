/*
 * Value object for a separator entry in a column list, identified by an id and whether it is
 * inline. Equality and hashing use both fields.
 */
package cylerel.activity.tradelaunchpad;

public final class SeparatorColumn implements TradePageCounterColumn {
    public final int id;
    public final int getId() { return id; }

    public final boolean isInline;

    public SeparatorColumn(final int id, final boolean isInline) {
        this.id = id;
        this.isInline = isInline;
    }

    /**
     * Gives Separator's type id, which is 1, for each instance whatever its own id.
     */
    @Override
    public int getColumnId() {
        return TradePageCounterColumn.Type.Separator.getId();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) { return true; }
        if (!(other instanceof SeparatorColumn)) { return false; }
        SeparatorColumn separatorColumn = (SeparatorColumn) other;
        return (this.id == separatorColumn.id && this.isInline == separatorColumn.isInline);
    }

    /**
     * For example, id 5 and isInline true give 31 * 5 + 1 = 156; the same id with isInline false
     * gives 155.
     */
    @Override
    public int hashCode() {
        final int result = Integer.hashCode(id);
        return 31 * result + (isInline ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Separator(id=" + id + ", isInline=" + isInline + ")";
    }
}
