/*
 * Empty abstract class with no members in this package.
 */
package cylerel.activity.contractdetails4;

public abstract class ContractDetails4Model {
}
