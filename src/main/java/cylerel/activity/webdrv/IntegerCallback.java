/*
 * Delivers a single result code, whose boxed Integer type allows null.
 */
package cylerel.activity.webdrv;

public interface IntegerCallback {
  void onResult(Integer code);
}
