package cylerel.activity.contractdetails4;

import cylerel.activity.contractdetails2.ContractDetailsActivity2;

/**
 * The new contract details screen (the user setting isNewContractDetails picks it): the contract
 * screen with its live quote panel; its tabbed sections (ContractDetails4*) join it.
 */
public class ContractDetailsActivity4 extends ContractDetailsActivity2 {
}
