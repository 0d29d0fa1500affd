package chain;

/** Answer of a combo identifier request: the identifier, or why there is none. */
public interface ComboIdentifierCallback {

    void onComboIdentifier(ComboIdentifier comboIdentifier);

    void fail(String error);
}
