package validation;

/**
 * The outcome of checking an amount the user entered: the text to show, or null when the amount
 * is fine.
 */
public interface AmountValidation {
    String getText();
}
