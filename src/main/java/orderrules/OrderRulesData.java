package orderrules;

/**
 * The order rules JSON (OrderRulesResponse's raw JSON) read as an object. OneCancelsAnotherController
 * only checks that the rules parse; no field of it is read in the app, so none is declared.
 */
public class OrderRulesData {
}
