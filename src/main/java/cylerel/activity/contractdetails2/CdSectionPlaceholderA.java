/*
 * Declares an empty abstract class with no fields or methods.
 */
package cylerel.activity.contractdetails2;

public abstract class CdSectionPlaceholderA {


}
