package wizard;

import control.ContractInfo;

/** Builds the options wizard's parameters for an underlying contract. */
public final class OptionWizardParamsFactory {
    private OptionWizardParamsFactory() {
    }

    /** The wizard on the record's contract, proposing option legs. */
    public static OptionWizardParams fromRecord(ContractInfo record) {
        return new OptionWizardParams(record.conidExchange().asString(), OptionWizardParams.DEFAULT_LEG_SEC_TYPE, record.symbol());
    }
}
