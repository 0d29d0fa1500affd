package cylerel.impact.contractdetails3;

import cylerel.activity.contractdetails2.ContractDetailsActivity2;

/**
 * The impact build's contract details screen (TwsPlatformBridge opens it when impact is on): the
 * contract screen with its live quote panel; its impact sections (ContractDetails3*) join it.
 */
public class ContractDetailsActivity3 extends ContractDetailsActivity2 {
}
