package portfolio;

/**
 * A position as the column chooser's rows show it: its contract's symbol.
 */
public interface Position {
    String getSymbol();
}
