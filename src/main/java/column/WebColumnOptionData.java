package column;

/**
 * One option of a web app table column (WebAppColumn.getOptionsData().getItems()), e.g. that
 * sorting by the column is slow.
 */
public class WebColumnOptionData {

    public enum Type {
        /** Sorting by the column takes a while: show progress meanwhile. */
        SLOW_SORTING
    }

    private final Type m_type;

    public WebColumnOptionData(Type type) {
        m_type = type;
    }

    public Type getType() {
        return m_type;
    }
}
