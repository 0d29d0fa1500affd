package cylerel.shared.activity.orders;

/**
 * The presenter of a list field's drop-down (a SpinnerBase over the field's ListState); list fields
 * extend it with their own rows (TimeInForceSelector.TifPresenter).
 */
public class ListPresenter extends SpinnerBase {
    public ListPresenter(ListState state) {
        super(state);
    }
}
