package cylerel.activity.contractdetails;

/**
 * The trade-buttons panel of the contract details screen (contractdetails2.ButtonsPanelSection): the panel's
 * buttons as BaseButtonsPanelAdapter has them, and the type of a panel button (impact.ui.ObreDexItem extends it).
 */
public abstract class ButtonsPanelAdapter extends BaseButtonsPanelAdapter {

    public ButtonsPanelAdapter(cylerel.activity.contractdetails2.ContractDetails2Panel panel) {
        super(panel);
    }

    /** One button of the panel; entries that can be highlighted or selected say so (ObreDexItem). */
    public interface Entry {
    }
}
