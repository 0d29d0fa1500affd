/*
 * Declares an empty abstract class whose public constructor only calls Object's constructor.
 */
package cylerel.activity.contractdetails2;

public abstract class PlaceholderBaseX0
{
  public PlaceholderBaseX0()
  {
    super();
  }
}
