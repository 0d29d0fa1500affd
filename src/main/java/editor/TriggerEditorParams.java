package editor;

import java.io.Serializable;

/**
 * What the trigger (condition) editor screen is opened for: the contract (conid@exchange), as its
 * neighbour wizard.OptionWizardParams carries for the option wizard.
 */
public class TriggerEditorParams implements Serializable {
    private final String conidExchange;

    public TriggerEditorParams(String conidExchange) {
        this.conidExchange = conidExchange;
    }

    public String getConidExchange() {
        return conidExchange;
    }
}
