package selection;

/**
 * A chosen list item that carries a value (e.g. an account or an account's name), handed to a choice field
 * as its creation data.
 */
public interface Selectable {
    Object getValue();
}
