/*
 * Declares an empty abstract class whose public constructor only calls Object's constructor.
 */
package cylerel.activity.contractdetails2;

public abstract class PlaceholderBaseW0
{
  public PlaceholderBaseW0()
  {
    super();
  }
}
