/*
 * Declares an empty abstract class with no members, state or behavior.
 */
package cylerel.activity.contractdetails2;

public abstract class ContractDetailsQuoteSection {
}
