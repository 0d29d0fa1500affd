package cylerel.shared.interfaces;

/**
 * A subscription that reloads the user's option capabilities (the options promo/request state)
 * before the chosen contract is opened.
 */
public interface IOptionsUserCapabilitiesHelper {

    /** Reloads the capabilities and shows what follows from them. */
    void refresh();
}
