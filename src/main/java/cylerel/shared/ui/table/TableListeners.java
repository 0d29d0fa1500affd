package cylerel.shared.ui.table;

/**
 * Listener types of the tables.
 */
public final class TableListeners {

    private TableListeners() {
    }

    /**
     * A row click: the same listener as RowClickSupport.OnRowClickListener.
     */
    public interface ItemClickListener extends RowClickSupport.OnRowClickListener {
    }
}
