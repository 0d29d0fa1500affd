/*
 * Empty abstract base type with no members or behavior.
 */
package cylerel.activity.contractdetails2;

public abstract class ContractDetailsCdBase {

}
