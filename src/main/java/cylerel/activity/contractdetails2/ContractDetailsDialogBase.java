package cylerel.activity.contractdetails2;

/**
 * Abstract base type with no members; subclasses supply all behaviour.
 */
public abstract class ContractDetailsDialogBase {
}
