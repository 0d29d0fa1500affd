package filter;

import java.util.Collection;
import java.util.Collections;

import flags.FlagSet;

/**
 * The symbols an orders request is narrowed to, sent as a flag set: EMPTY sends no filter, ALL
 * the "*" wildcard that matches every symbol.
 */
public class SymbolFilter extends FlagSet {
    public static final SymbolFilter EMPTY = new SymbolFilter(Collections.emptyList());
    public static final SymbolFilter ALL = new SymbolFilter(Collections.singletonList("*"));

    protected SymbolFilter(Collection<?> symbols) {
        super(symbols);
    }

    public static SymbolFilter of(Collection<?> symbols) {
        return symbols == null || symbols.isEmpty() ? EMPTY : new SymbolFilter(symbols);
    }
}
