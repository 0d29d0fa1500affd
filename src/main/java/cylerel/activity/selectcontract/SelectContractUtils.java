/*
 * Declares an empty abstract class that holds no state and no behavior.
 */
package cylerel.activity.selectcontract;

public abstract class SelectContractUtils {
}
