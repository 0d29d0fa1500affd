/*
 * Declares an empty abstract class whose public constructor only calls Object's constructor.
 */
package cylerel.activity.contractdetails2;

public abstract class PlaceholderBaseZ1
{
  public PlaceholderBaseZ1()
  {
    super();
  }
}
