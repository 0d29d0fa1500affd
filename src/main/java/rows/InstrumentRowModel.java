package rows;

/**
 * A table row that names an instrument; the instrument text is what the instrument column sorts by.
 */
public interface InstrumentRowModel {
    String getInstrument();
}
