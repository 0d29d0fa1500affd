package portfolio;

import control.Record;
import fields.FieldIds;

/**
 * Checks on position sizes as the server formats them ("1,200", "-3", "0.5") and on what a
 * position's record allows.
 */
public final class PortfolioPositionUtils {

    private PortfolioPositionUtils() {
    }

    /** Non-empty text that is not only blanks. */
    public static boolean isValidInput(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** A number once the grouping commas and blanks are taken out. */
    public static boolean isNumeric(String text) {
        return parse(text) != null;
    }

    /** A position size that is a number other than zero. */
    public static boolean isValidPosition(String position) {
        Double size = parse(position);
        return size != null && size.doubleValue() != 0d;
    }

    /** The record's position is short (a negative size). */
    public static boolean isShortPosition(Record record) {
        Double size = record != null ? parse(record.position()) : null;
        return size != null && size.doubleValue() < 0d;
    }

    /** An exercisable contract (the server marks options and warrants so) with a long position. */
    public static boolean canExercise(Record record) {
        if (record == null || !record.getBool(FieldIds.EXERCISABLE)) {
            return false;
        }
        Double size = parse(record.position());
        return size != null && size.doubleValue() > 0d;
    }

    /** The server offers the exit strategy tool for the record's position. */
    public static boolean hasExitStrategy(Record record) {
        return record != null && record.getBool(FieldIds.EXIT_STRATEGY_AVAILABLE);
    }

    /** A currency (CASH) position other than zero, which the FX conversion can exchange. */
    public static boolean canExchange(Record record) {
        return record != null && "CASH".equals(record.getSecType()) && isValidPosition(record.position());
    }

    /** The account holds a position in the contract (a portfolio record of that conid with a size other than zero). */
    public static boolean isPosition(int conid) {
        control.PortfolioStore store = control.Control.getInstance().portfolioStore;
        if (store == null) {
            return false;
        }
        for (Record r : store.getRecords()) {
            if (r.contractId() == conid && isValidPosition(r.position())) {
                return true;
            }
        }
        return false;
    }

    /** isPosition of the contract's conid. */
    public static boolean hasPosition(app.contract.ConidExchange conidExchange) {
        return conidExchange != null && isPosition(conidExchange.conid());
    }

    private static Double parse(String text) {
        if (!isValidInput(text)) {
            return null;
        }
        String clean = text.replace(",", "").replace(" ", "").replace("\u00a0", "");
        try {
            return Double.valueOf(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
